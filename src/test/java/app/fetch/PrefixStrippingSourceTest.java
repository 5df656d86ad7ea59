/*
 * Serves made-up segment bodies from MockWebServer and reads them through PrefixStrippingSource
 * over OkHttpDataSource. Junk before 0x47-aligned packets and zero padding after them are dropped,
 * while ID3 data, fMP4 data and reads from a later position come through byte for byte. tsPackets
 * builds packets, concat joins parts, and readThrough serves one body and reads it to the end.
 */
package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Segments served with junk before their TS packets or zero padding after them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefixStrippingSourceTest {
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Each packet is 188 bytes, opens with the 0x47 sync byte and is filled with i + 1, so packets
     * differ: packet 0 is 0x47 followed by 187 bytes of 1.
     */
    private static byte[] tsPackets(int count) {
        byte[] packets = new byte[count * 188];
        for (int i = 0; i < count; i++) {
            Arrays.fill(packets, i * 188, (i + 1) * 188, (byte) (i + 1));
            packets[i * 188] = 0x47;
        }
        return packets;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Serves body once and reads it through the stripper opened with spec; returns the bytes. */
    private byte[] readThrough(byte[] body, long position, long[] openedLength) throws Exception {
        // One response is queued per call, so each readThrough makes exactly one request.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        Uri uri = Uri.parse(server.url("/seg7.ts").toString());
        CachedSegment segment = new CachedSegment(uri, Uri.parse(server.url("/index.m3u8").toString()), 1, 0, 7, 7, 107L, 6000000L, -1);
        PrefixStrippingSource source = new PrefixStrippingSource(
                new OkHttpDataSource(new OkHttpClient(), null, null), segment, DiagnosticsLogger.shared);
        // Position 0 keeps the plain spec; any other position becomes a subrange from it.
        DataSpec spec = position == 0 ? new DataSpec(uri) : new DataSpec(uri).subrange(position);
        // The length open returns goes back through openedLength for the tests to check.
        openedLength[0] = source.open(spec);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void dropsJunkBeforeAlignedPacketsAndZeroPaddingAfterThem() throws Exception {
        byte[] packets = tsPackets(20);
        long[] length = new long[1];
        byte[] junk = "<html>proxy banner</html>".getBytes("UTF-8");
        // The HTML junk and the 400 trailing zero bytes are both removed, leaving exactly the 20
        // packets.
        assertArrayEquals(packets, readThrough(concat(junk, packets, new byte[400]), 0, length));
        // the stripped length is not known up front
        assertEquals(-1L, length[0]);
        // already aligned data keeps every byte
        assertArrayEquals(packets, readThrough(packets, 0, length));
    }

    @Test
    public void leavesOtherMediaAndRangeReadsUntouched() throws Exception {
        long[] length = new long[1];
        // The bytes before the packets start with "ID3", and this whole body is expected back
        // unchanged.
        byte[] id3 = concat("ID3".getBytes("UTF-8"), new byte[100], tsPackets(10));
        assertArrayEquals(id3, readThrough(id3, 0, length));
        // A 24-byte box header followed by "ftyp" is not treated as TS, so no byte is dropped.
        byte[] fmp4 = concat(new byte[] {0, 0, 0, 24}, "ftyp".getBytes("UTF-8"), new byte[2000]);
        assertArrayEquals(fmp4, readThrough(fmp4, 0, length));
        // a read from a later position is passed through with the upstream's length
        byte[] body = concat(new byte[50], tsPackets(10));
        // From position 5 the 50 zero bytes are not stripped, and the length is upstream's: 1930 -
        // 5 = 1925.
        byte[] tail = readThrough(body, 5, length);
        assertEquals(body.length - 5, length[0]);
        assertArrayEquals(Arrays.copyOfRange(body, 5, body.length), tail);
    }
}
