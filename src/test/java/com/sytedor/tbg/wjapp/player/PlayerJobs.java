/*
 * Holds what the player's job cases share. start launches the app through Phone and wraps
 * DartMessenger's static Dart side so x0.e0 events are kept in snapshots. call and reply send
 * x0.m0 calls, and awaitSnapshot and awaitState poll until a condition holds. close tears down the
 * process-wide core holder, the activities and FlutterHostTracker so cases don't leak into each
 * other. The rest builds local media: a WAV tone, bare MPEG-TS packets, and a MockWebServer
 * serving HLS playlists, segments and the tone.
 */
package com.sytedor.tbg.wjapp.player;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.robolectric.android.controller.ActivityController;

/** What the player's job tests share: the phone, the x0.e0 snapshots Dart got, local media. */
final class PlayerJobs {
    /** The x0.e0 snapshots Dart received, oldest first. */
    final List<Map<?, ?>> snapshots = Collections.synchronizedList(new ArrayList<>());
    final Phone phone;

    private PlayerJobs(Phone phone) {
        this.phone = phone;
    }

    /** Launches the app and records the x0.e0 snapshots beside what the phone records. */
    static PlayerJobs start() throws Exception {
        Phone phone = Phone.start(null);
        PlayerJobs jobs = new PlayerJobs(phone);
        // The Dart side is a static field, so the wrapper replaces it for the whole process. It
        // passes each method call, event and message on to the side it replaced, and only x0.e0
        // events, cast to Map, are also kept.
        DartMessenger.DartSide recorder = DartMessenger.dartSide;
        DartMessenger.dartSide = new DartMessenger.DartSide() {
            @Override
            public void onMethodCall(DartMessenger m, String channel, MethodCall call, MethodChannel.Result result) {
                recorder.onMethodCall(m, channel, call, result);
            }

            @Override
            public void onEvent(DartMessenger m, String channel, Object event) {
                if (channel.equals("x0.e0")) jobs.snapshots.add((Map<?, ?>) event);
                recorder.onEvent(m, channel, event);
            }

            @Override
            public void onMessage(DartMessenger m, String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
                recorder.onMessage(m, channel, message, reply);
            }
        };
        return jobs;
    }

    /** A call on x0.m0 that must succeed; its reply. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(String method, Object args) throws Exception {
        // Fails unless the call was answered, not as an error and not as unimplemented; the
        // unchecked cast lets a null result through, as m12 gives when there is no core.
        DartMessenger.Reply reply = phone.call("x0.m0", method, args);
        assertTrue(method + " answered " + Phone.show(reply), reply.replied && !reply.isError() && !reply.notImplemented);
        return (Map<String, Object>) reply.result;
    }

    /**
     * Doesn't check the reply, for cases that expect an error.
     */
    DartMessenger.Reply reply(String method, Object args) throws Exception {
        return phone.call("x0.m0", method, args);
    }

    /** The first snapshot from now on (or the latest already had) that matches, within ms. */
    Map<?, ?> awaitSnapshot(Predicate<Map<?, ?>> match, long ms) throws Exception {
        // The deadline is wall-clock time. Each recorded snapshot is scanned oldest first, so the
        // earliest match wins, and the list is locked while iterating, as a synchronized list
        // requires.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (snapshots) {
                for (Map<?, ?> s : snapshots) {
                    if (match.test(s)) return s;
                }
            }
            // On timeout the message shows the last snapshot, or null when none arrived.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no matching snapshot in " + ms + " ms; last: "
                        + (snapshots.isEmpty() ? null : Phone.show(snapshots.get(snapshots.size() - 1))));
            }
            phone.settle(20);
        }
    }

    /** m12 until it matches, within ms. */
    Map<String, Object> awaitState(Predicate<Map<String, Object>> match, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // A null state, as when there is no core, keeps polling, while an error reply fails at
            // once inside call; at least one poll happens before the deadline is checked.
            Map<String, Object> state = call("m12", null);
            if (state != null && match.test(state)) return state;
            if (System.currentTimeMillis() > end) throw new AssertionError("state never matched: " + Phone.show(state));
            phone.settle(50);
        }
    }

    /** The arguments map of a call: key, value, key, value... */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> m = new java.util.HashMap<>();
        // An odd number of items throws ArrayIndexOutOfBoundsException, a repeated key keeps its
        // last value, and each key must be a String.
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static long num(Map<?, ?> map, String key) {
        // Reading any Number as long lets Integer and Long replies compare alike; a missing key
        // throws NullPointerException.
        return ((Number) map.get(key)).longValue();
    }

    /**
     * Ends what a test left behind in the process-wide state: the core, the picture-in-picture
     * tracker, and the activities (so their engines leave the plugin's registrations).
     */
    void close() {
        // Under the holder's lock, the current core is released with reason "test" and cleared, so
        // the next case sees no core.
        synchronized (NativePlayerCoreHolder.INSTANCE) {
            PlayerCore core = NativePlayerCoreHolder.current;
            if (core != null) core.release("test");
            NativePlayerCoreHolder.current = null;
        }
        // A copy is iterated, so changes to phone.activities during destroy don't disturb the
        // loop; activities already destroyed are skipped.
        for (ActivityController<? extends Activity> c : new ArrayList<>(phone.activities)) {
            if (!c.get().isDestroyed()) c.destroy();
        }
        phone.activities.clear();
        // Under the tracker's lock its static fields go back to their idle values, with
        // lastTransitionAt set to Long.MIN_VALUE.
        synchronized (FlutterHostTracker.INSTANCE) {
            FlutterHostTracker.enterInFlight = false;
            FlutterHostTracker.pipActive = false;
            FlutterHostTracker.restoring = false;
            FlutterHostTracker.reset();
            FlutterHostTracker.activityRef = null;
            FlutterHostTracker.pipFlutterHost = null;
            FlutterHostTracker.lastTransitionAt = Long.MIN_VALUE;
        }
    }

    /** A mono 16-bit 8 kHz WAV tone of ms milliseconds. */
    static byte[] wav(int ms) {
        // For 500 ms: 4,000 samples, 8,000 data bytes, a RIFF size of 8,036 and an 8,044-byte
        // array.
        int samples = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(US_ASCII));
        // fmt fields: a 16-byte chunk, PCM format 1, one channel, 8,000 Hz, a byte rate of 16,000
        // (8,000 × 2), block align 2 and 16 bits.
        b.put("fmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(US_ASCII)).putInt(2 * samples);
        // A 440 Hz sine at amplitude 8,000.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    static File writeWav(File dir, int ms) throws IOException {
        // The name holds only the length, so a second call with the same ms in the same folder
        // overwrites the file.
        File file = new File(dir, "tone-" + ms + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav(ms));
        }
        return file;
    }

    /**
     * Two 2 s segments and an end tag make a finished 4 s playlist.
     */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /** MPEG-TS packets, after junk bytes of 0x00 before the first sync byte. */
    static byte[] ts(int junk, int packets) {
        byte[] body = new byte[junk + packets * 188];
        // Only each packet's first byte is set, to the 0x47 sync byte, starting after the junk;
        // the rest stays zero. ts(0, 8) is 1,504 bytes and ts(600, 1400) is 263,800.
        for (int i = junk; i < body.length; i += 188) body[i] = 0x47;
        return body;
    }

    /**
     * A server on 127.0.0.1: /index.m3u8 (two segments), /junk.m3u8 (three, 5.5 s, the first
     * /junk.ts, 258 KiB with 600 bytes before its packets, sent at 64 KiB a 2 ms), /seg0.ts, /seg1.ts,
     * /tone.wav; else 404.
     */
    static MockWebServer media() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matching uses the encoded path alone, so query strings are ignored.
                String path = request.getRequestUrl().encodedPath();
                switch (path) {
                    case "/index.m3u8":
                        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(PLAYLIST);
                    case "/junk.m3u8":
                        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                                .setBody(PLAYLIST.replace("#EXTINF:2.0,\nseg0", "#EXTINF:1.5,\njunk.ts\n#EXTINF:2.0,\nseg0"));
                    case "/seg0.ts":
                    case "/seg1.ts":
                        return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(ts(0, 8)));
                    case "/junk.ts":
                        return new MockResponse().setHeader("Content-Type", "video/mp2t")
                                .setBody(new Buffer().write(ts(600, 1400))).throttleBody(65536, 2, TimeUnit.MILLISECONDS);
                    case "/tone.wav":
                        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav(500)));
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 takes a free port, which server.url then builds addresses with.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }
}
