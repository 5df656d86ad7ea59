package com.sytedor.tbg.wjapp.start;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the files of a folder on 127.0.0.1, with byte ranges, for the start and the tests; each
 * request is printed to out.
 */
final class StaticServer implements AutoCloseable {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private final MockWebServer server = new MockWebServer();

  StaticServer(File root, PrintStream out) throws IOException {
    server.setDispatcher(
        new Dispatcher() {
          @Override
          public MockResponse dispatch(RecordedRequest request) {
            out.println("server <- " + request.getMethod() + " " + request.getPath() + " Range=" + request.getHeader("Range")
                + " User-Agent=" + request.getHeader("User-Agent"));
            // The leading slash is dropped so the rest resolves against root; the path stays
            // percent-encoded.
            File file = new File(root, request.getRequestUrl().encodedPath().substring(1));
            if (!file.isFile()) return new MockResponse().setResponseCode(404);
            try {
              byte[] body = Files.readAllBytes(file.toPath());
              String type = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                  : file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream";
              String range = request.getHeader("Range");
              Matcher m = range == null ? null : RANGE.matcher(range);
              // A Range that does not match the pattern, such as the suffix form bytes=-500 or a
              // list of ranges, falls back to the full body with status 200.
              if (m == null || !m.matches()) {
                return new MockResponse().setHeader("Content-Type", type)
                    .setHeader("Accept-Ranges", "bytes").setBody(new Buffer().write(body));
              }
              int from = Integer.parseInt(m.group(1));
              // An open or too-large end is clamped to the last byte. For example, a 1000-byte
              // file with bytes=900-2000 gives to=999 and Content-Range bytes 900-999/1000.
              int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
              if (from >= body.length) return new MockResponse().setResponseCode(416);
              return new MockResponse().setResponseCode(206).setHeader("Content-Type", type)
                  .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length)
                  .setBody(new Buffer().write(body, from, to - from + 1));
            } catch (IOException e) {
              return new MockResponse().setResponseCode(500);
            }
          }
        });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  String base() {
    return "http://127.0.0.1:" + server.getPort();
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
  }
}
