package app.fetch;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.RealBufferedSource;

/**
 * Wraps a ResponseBody so that reads go through a ThroughputSource over the delegate's source.
 * Length and media type are passed through.
 */
public final class TimedResponseBody extends ResponseBody {
  public final ResponseBody delegate;

  public TimedResponseBody(final ResponseBody delegate, final String timingLabel) {
    this.delegate = delegate;
    // The source is wrapped once, here, so every caller of source() shares the same counters and
    // buffer.
    this.timedSource = new RealBufferedSource(new ThroughputSource(delegate.source(), timingLabel));
  }

  @Override
  public final long contentLength() {
    return delegate.contentLength();
  }

  @Override
  public final MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public final BufferedSource source() {
    return timedSource;
  }

  public final RealBufferedSource timedSource;
}
