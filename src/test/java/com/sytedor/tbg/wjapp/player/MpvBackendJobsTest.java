/*
 * Tests the mpv backend of x0.m0 through libmpv and the app's JNI glue. m0 is sent with k1 "mpv"
 * and k6 as the play flag, and phone.view supplies the x0.v0 surface. Media comes from a WAV
 * written into a temporary folder or from a local socket server that trickles its bytes. Results
 * are read from call replies, from awaited snapshots or states, and from the jobs.snapshots list.
 * The disk-cache test also reads the libmpv "cache-on-disk" property through the native bridge.
 */
package com.sytedor.tbg.wjapp.player;

import static com.sytedor.tbg.wjapp.player.PlayerJobs.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The mpv backend of x0.m0, through the real libmpv and the app's JNI glue. */
@RunWith(RobolectricTestRunner.class)
public class MpvBackendJobsTest {
    /**
     * Gives each test an empty directory for its WAV files and for a path that does not exist.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PlayerJobs jobs;

    @Before
    public void start() throws Exception {
        jobs = PlayerJobs.start();
    }

    @After
    public void stop() {
        jobs.close();
    }

    /**
     * Passes the URL or file path in k0, selects mpv in k1 and sets k6 from play.
     */
    private Map<String, Object> open(String url, boolean play) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("k0", url);
        args.put("k1", "mpv");
        args.put("k6", play);
        return jobs.call("m0", args);
    }

    @Test
    public void aWavFilePlaysToTheEndOnTheViewsSurface() throws Exception {
        // The 500 given here matches the 500 ± 50 expected below for both k28 and k12.
        File tone = PlayerJobs.writeWav(folder.getRoot(), 500);
        jobs.phone.dart().listenFromDart("x0.e0", null);
        open(tone.getPath(), true);
        jobs.phone.view("x0.v0", 3, 640, 360);

        // Waits for the first snapshot with k31 true; k32 is then expected to be 4.
        Map<?, ?> ended = jobs.awaitSnapshot(s -> Boolean.TRUE.equals(s.get("k31")), 5000);
        assertEquals(4L, num(ended, "k32"));
        assertEquals(500L, num(ended, "k28"), 50);
        assertEquals(500L, num(ended, "k12"), 50);
        assertEquals(true, ended.get("k37"));
        assertEquals(false, ended.get("k18"));
        assertEquals(null, ended.get("k40"));

        // paused, a seek back stays where it lands
        assertEquals(false, jobs.call("m3", null).get("k6"));
        Map<String, Object> seek = new HashMap<>();
        seek.put("k12", 200);
        jobs.call("m4", seek);
        // The seek sets k12 to 200; the wait also needs k31 back to false, and k28 keeps its 500 ±
        // 50.
        Map<?, ?> back = jobs.awaitSnapshot(s -> num(s, "k12") == 200 && Boolean.FALSE.equals(s.get("k31")), 3000);
        assertEquals(500L, num(back, "k28"), 50);
    }

    @Test
    public void aMissingFileEndsInAnError() throws Exception {
        String missing = new File(folder.getRoot(), "missing.wav").getPath();
        open(missing, true);
        jobs.phone.view("x0.v0", 3, 640, 360);
        Map<String, Object> failed = jobs.awaitState(s -> s.get("k40") != null, 5000);
        // mpv's own log line when it came before the end of the file, else the error's text
        String message = (String) failed.get("k40");
        // Either text is accepted, since either of the two messages can be the one reported.
        assertTrue(message, message.equals("loading failed") || message.contains("Failed to open " + missing));
        assertEquals("unknown", failed.get("k41"));
        assertEquals(1L, num(failed, "k32"));
        assertEquals(false, failed.get("k18"));
        assertEquals(missing, failed.get("k27"));
    }

    private static boolean cacheOnDisk() {
        // Casts the current backend, so this assumes the last open chose mpv.
        MpvPlayerBackend mpv = (MpvPlayerBackend) NativePlayerCoreHolder.INSTANCE.current().backend();
        // Asks the native bridge, through n16, for the "cache-on-disk" property of the running
        // core.
        return NativeMpvBridgeNative.INSTANCE.n16(mpv.core.nativeHandle, "cache-on-disk");
    }

    private static File sparse(File dir, String name, long bytes, long modifiedMs) throws IOException {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of the full size without writing its contents.
            raf.setLength(bytes);
        }
        // Sets the modification time, which is what separates oldest from newest for the cache
        // trim below.
        assertTrue(file.setLastModified(modifiedMs));
        return file;
    }

    @Test
    public void theDiskCacheNeedsADirectoryAndIsTrimmedTo200MiB() throws Exception {
        File tone = PlayerJobs.writeWav(folder.getRoot(), 500);
        File cache = new File(jobs.phone.app.getCacheDir(), "xht-mpv-cache");
        // A plain file at the cache path, not a directory, leaves the disk cache off and the file
        // untouched.
        assertTrue(cache.createNewFile());
        open(tone.getPath(), false);
        assertFalse(cacheOnDisk());
        assertTrue(cache.isFile());

        // m13 is sent before the file is replaced by a directory and the player opened again.
        jobs.call("m13", null);
        assertTrue(cache.delete() && cache.mkdir());
        long mib = 1024L * 1024L;
        long now = System.currentTimeMillis();
        // Three 100 MiB files make 300 MiB. Removing only the oldest, 30 s old, brings the
        // directory down to 200 MiB.
        File oldest = sparse(cache, "a", 100 * mib, now - 30_000);
        File middle = sparse(cache, "b", 100 * mib, now - 20_000);
        File newest = sparse(cache, "c", 100 * mib, now - 10_000);
        open(tone.getPath(), false);
        assertTrue(cacheOnDisk());
        assertFalse(oldest.exists());
        assertTrue(middle.exists() && newest.exists());
    }

    /**
     * Serves a 10 s WAV (96 kHz stereo float) whose first 320 KiB (enough for mpv to open it, less
     * than a second) come at once and the rest one byte every 200 ms: playback gets nowhere while
     * the connection stays busy.
     */
    private static ServerSocket tricklingServer() throws IOException {
        // 96,000 samples per second × 2 channels × 4 bytes × 10 s = 7,680,000 data bytes.
        int dataBytes = 96_000 * 2 * 4 * 10;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is the file size minus 8: the 36 header bytes after it plus the
        // data.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes long: format 3 (IEEE float), 2 channels and 96,000 Hz. Its
        // byte rate is 96,000 × 8 = 768,000, with a block align of 8 bytes and 32 bits per sample.
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 3).putShort((short) 2)
                .putInt(96_000).putInt(96_000 * 8).putShort((short) 8).putShort((short) 32);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        // Port 0 takes any free port on the loopback address, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            // Closing the server makes accept throw, which ends this loop through the catch.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // Each connection gets its own daemon thread, so a slow trickle never blocks
                    // the next accept.
                    Thread connection = new Thread(() -> trickle(server, socket, header.array(), dataBytes), "trickling-wav");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "trickling-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void trickle(ServerSocket server, Socket socket, byte[] header, int dataBytes) {
        try (Socket s = socket) {
            // Reads the request once, ignoring its content; if nothing arrives, nothing is
            // written.
            if (s.getInputStream().read(new byte[4096]) <= 0) return;
            OutputStream out = s.getOutputStream();
            // Content-Length announces the whole 44 + 7,680,000-byte file, though only a small
            // part of it will ever be sent.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + (44 + dataBytes)
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(header);
            // 327,680 zero bytes at 768,000 bytes per second is about 0.43 s of silence.
            out.write(new byte[320 * 1024]);
            out.flush();
            // After that, one byte goes out every 200 ms until the server socket is closed or a
            // write fails.
            while (!server.isClosed()) {
                Thread.sleep(200);
                out.write(0);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the player hung up or the test ended
        }
    }

    @Test
    public void playbackWithoutProgressIsReportedAsAStall() throws Exception {
        // try-with-resources closes the server at the end, which stops the acceptor and every
        // trickle loop.
        try (ServerSocket server = tricklingServer()) {
            jobs.phone.dart().listenFromDart("x0.e0", null);
            open("http://127.0.0.1:" + server.getLocalPort() + "/slow.wav", true);
            jobs.phone.view("x0.v0", 3, 640, 360);
            // A k28 above 0 shows the header was parsed before the stall check starts.
            jobs.awaitSnapshot(s -> num(s, "k28") > 0, 5000);
            // the phone's clock runs ahead of the trickle: no progress for seconds
            Map<?, ?> stalled = null;
            // Up to 60 rounds, each advancing the main looper by 400 ms, give at most 24 s of
            // simulated time to see a stall.
            for (int i = 0; i < 60 && stalled == null; i++) {
                ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
                jobs.phone.settle(100);
                synchronized (jobs.snapshots) {
                    // The snapshot list is read under its own lock while it is being filtered.
                    stalled = jobs.snapshots.stream().filter(s -> num(s, "k46") > 0).findFirst().orElse(null);
                }
            }
            assertNotNull("no stall reported", stalled);
            assertEquals(1L, num(stalled, "k46"));
            assertTrue((String) stalled.get("k47"),
                    ((String) stalled.get("k47")).startsWith("native_mpv_stalled_without_progress:"));
            assertEquals(null, stalled.get("k40"));
            // k28 must be 10,000 ± 100, the length of the 10 s file declared in the header.
            assertEquals(10_000L, num(stalled, "k28"), 100);
        }
    }
}
