package app.fetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * An origin or node on 127.0.0.1 for the fetch tests: each request is answered by a function of the
 * request and its arrival number (from 1), and every request is kept in {@link #requests}.
 */
final class TestServer implements AutoCloseable {
    interface Answer {
        MockResponse answer(RecordedRequest request, int number);
    }

    final MockWebServer server = new MockWebServer();
    final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger count = new AtomicInteger();
    volatile Answer answer;

    TestServer(Answer answer) throws IOException {
        this.answer = answer;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                return TestServer.this.answer.answer(request, count.incrementAndGet());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /** The requests whose path is path, in arrival order. */
    List<RecordedRequest> to(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest r : requests) {
                if (path.equals(r.getPath())) found.add(r);
            }
        }
        return found;
    }

    /**
     * Serves body as a CDN node does: the asked range ("bytes=a-b" or "bytes=a-") as 206 with its
     * Content-Range, or the whole body as 200 without a range or when If-Range names another ETag.
     */
    static MockResponse ranged(byte[] body, RecordedRequest request, String etag) {
        String range = request.getHeader("Range");
        String ifRange = request.getHeader("If-Range");
        MockResponse response = new MockResponse().setHeader("ETag", etag);
        if (range == null || ifRange != null && !ifRange.equals(etag)) {
            return response.setBody(new Buffer().write(body));
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(bounds[1]));
        return response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length)
                .setBody(new Buffer().write(body, from, to - from + 1));
    }

    static byte[] bytes(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) body[i] = (byte) (i * 31 + i / 251);
        return body;
    }

    interface Reader {
        int read(byte[] buffer, int offset, int length) throws IOException;
    }

    /** Reads until -1 into out; what was read stays in out when the read fails. */
    static void readAll(Reader source, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    public void close() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // a throttled response still asleep; its socket is closed already
        }
    }
}
