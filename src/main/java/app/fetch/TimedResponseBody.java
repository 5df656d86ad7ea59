package app.fetch;

/**
 * Forwards length and media type to the wrapped body but reads through a ThroughputSource.
 * source() returns the same buffered source on every call, so all readers share one buffer.
 */
public final class TimedResponseBody extends O2.ResponseBody {
  public final O2.ResponseBody delegate;

  public TimedResponseBody(final O2.ResponseBody delegate, final String timingLabel) {
    this.delegate = delegate;
    this.timedSource = new b3.RealBufferedSource(new ThroughputSource(delegate.source(), timingLabel));
  }

  @Override
  public final long contentLength() {
    return delegate.contentLength();
  }

  @Override
  public final O2.MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public final b3.BufferedSource source() {
    return timedSource;
  }

  public final b3.RealBufferedSource timedSource;
}
