/*
 * Tests the ExoPlayer backend behind x0.m0. A hardware H.264 decoder is registered with
 * Robolectric's codec list before PlayerJobs starts the app and a MockWebServer serving media. The
 * open helper sends m0 with a server URL and k2 "hls". Results are read either from the map a call
 * returns or by waiting on player snapshots. Tests that listen on x0.e0 wait with awaitSnapshot;
 * the others wait with awaitState. Some tests reach into ExoPlayerBackend's fields directly,
 * through backend().
 */
package com.sytedor.tbg.wjapp.player;

import static com.sytedor.tbg.wjapp.player.PlayerJobs.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import foreground.ErrorRelay;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The ExoPlayer backend of x0.m0, on the media3 stand-in and a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExoBackendJobsTest {
    /**
     * The same name is registered as a codec and named in the simulated decoder failure, so the
     * failure refers to a decoder the selector can actually list.
     */
    private static final String HARDWARE_DECODER = "c2.vendor.avc.decoder";
    private PlayerJobs jobs;
    private MockWebServer server;

    @Before
    public void start() throws Exception {
        // the device's hardware H.264 decoder, as the host lists it
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(HARDWARE_DECODER)
                .setIsHardwareAccelerated(true).setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The codec is added above, before start, so it is already listed when the app comes up.
        jobs = PlayerJobs.start();
        server = PlayerJobs.media();
    }

    @After
    public void stop() throws Exception {
        jobs.close();
        server.shutdown();
    }

    /**
     * Builds m0 arguments from just the server URL for path and k2 "hls", and returns the call's
     * reply map.
     */
    private Map<String, Object> open(String path) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("k0", server.url(path).toString());
        args.put("k2", "hls");
        return jobs.call("m0", args);
    }

    private static ExoPlayerBackend backend() {
        // Casts the current core's backend, so these tests assume m0 picked ExoPlayer; the first
        // test checks this through k25.
        return (ExoPlayerBackend) NativePlayerCoreHolder.INSTANCE.current().backend();
    }

    @Test
    public void hlsPlaylistOpensAndPlays() throws Exception {
        jobs.phone.dart().listenFromDart("x0.e0", null);
        Map<String, Object> opened = open("/index.m3u8");
        assertEquals("exoplayer", opened.get("k25"));
        assertEquals(server.url("/index.m3u8").toString(), opened.get("k27"));

        // Waits up to 5 s for a snapshot whose k32 is 3, the same condition the other tests use
        // before inspecting a playing session.
        Map<?, ?> ready = jobs.awaitSnapshot(s -> num(s, "k32") == 3, 5000);
        assertEquals(true, ready.get("k18"));
        assertNull(ready.get("k40"));
        assertEquals("none", ready.get("k41"));
        // takeRequest returns the oldest recorded request, which must be the playlist itself.
        assertEquals("/index.m3u8", server.takeRequest().getPath());
    }

    @Test
    public void missingPlaylistEndsInASourceError() throws Exception {
        jobs.phone.dart().listenFromDart("x0.e0", null);
        open("/missing.m3u8");
        // The wait ends on the first snapshot with a non-null k40.
        Map<?, ?> failed = jobs.awaitSnapshot(s -> s.get("k40") != null, 5000);
        assertEquals("source_or_network", failed.get("k41"));
        // k44 extends k41 with the HTTP status the server returned for the missing path.
        assertEquals("source_or_network:http_status_404", failed.get("k44"));
        assertEquals(1L, num(failed, "k32"));
        assertEquals(false, failed.get("k18"));
    }

    /** What media3 does when it picks the host's hardware video decoder and the started decoder fails. */
    private static void hardwareDecoderFails(ExoPlayerBackend exo) throws Exception {
        // Asks the selector for H.264 decoders first, as media3 would, before reporting that the
        // listed hardware decoder initialized and then threw a decoder-init error.
        exo.codecSelector.getDecoderInfos(MimeTypes.VIDEO_H264, false, false);
        exo.sessionListener.onVideoDecoderInitialized(null, HARDWARE_DECODER, 0L, 0L);
        exo.playerListener.onPlayerError(new PlaybackException(
                "MediaCodecVideoRenderer error: decoder init failed: " + HARDWARE_DECODER, null,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED));
    }

    @Test
    public void aFailedHardwareDecoderIsRetriedInSoftwareOncePerOpen() throws Exception {
        open("/index.m3u8");
        jobs.awaitState(s -> num(s, "k32") == 3, 5000);
        ExoPlayerBackend exo = backend();
        // The session id is kept so that a retry can be detected as a change of id.
        long firstSession = exo.sessionId;

        hardwareDecoderFails(exo);
        jobs.phone.settle(100);
        assertNotEquals(firstSession, exo.sessionId);
        assertEquals(DecoderPreference.SOFTWARE_ONLY, exo.codecSelector.preference);
        // After the first failure the selector is switched to software only and the policy records
        // that its one fallback is used.
        assertTrue(exo.decoderPolicy.fallbackAttempted);
        Map<String, Object> retried = jobs.awaitState(s -> num(s, "k32") == 3, 5000);
        assertNull(retried.get("k40"));

        // the software session fails the same way: reported, not retried again
        long secondSession = exo.sessionId;
        hardwareDecoderFails(exo);
        jobs.phone.settle(100);
        // An unchanged session id shows the second failure did not start another session.
        assertEquals(secondSession, exo.sessionId);
        Map<String, Object> failed = jobs.call("m12", null);
        assertEquals("decoder_capability", failed.get("k41"));
        // k40 carries the PlaybackException's message from hardwareDecoderFails.
        assertTrue(((String) failed.get("k40")).startsWith("MediaCodecVideoRenderer error"));

        // a new open from Dart starts from hardware again
        open("/index.m3u8");
        // A fresh m0 puts the preference back to hardware and clears fallbackAttempted, so the
        // next open gets its own retry.
        assertEquals(DecoderPreference.HARDWARE_PREFERRED, exo.codecSelector.preference);
        assertFalse(exo.decoderPolicy.fallbackAttempted);
        assertNull(jobs.call("m12", null).get("k40"));
    }

    @Test
    public void theAudioPolicyWrapsOnlyPlainPcmWithSpeedControl() throws Exception {
        open("/index.m3u8");
        AudioSinkRenderersFactory renderers = (AudioSinkRenderersFactory) backend().player.renderersFactory;
        ForwardingAudioSink sink = (ForwardingAudioSink) renderers.buildAudioSink(jobs.phone.app);
        // Reaches the policy provider through the renderers factory and the sink it builds.
        PolicyAudioSink policy = (PolicyAudioSink) sink.sink.audioOutputProvider;
        Format pcm = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setPcmEncoding(C.ENCODING_PCM_16BIT).setChannelCount(2).setSampleRate(48000).build();

        AudioOutputProvider.OutputConfig speedControlled =
                policy.getOutputConfig(new AudioOutputProvider.FormatConfig(pcm, AudioAttributes.DEFAULT, 0, true));
        AudioOutput wrapped = policy.getAudioOutput(speedControlled);
        assertTrue(wrapped instanceof ErrorRelay);
        assertTrue(((ErrorRelay) wrapped).player instanceof ClockCompatController);
        // The wrapper holds a ClockCompatController as its player and an AudioTrackBufferManager
        // as its listener.
        assertTrue(((ErrorRelay) wrapped).listener instanceof AudioTrackBufferManager);

        AudioOutputProvider.OutputConfig plain =
                policy.getOutputConfig(new AudioOutputProvider.FormatConfig(pcm, AudioAttributes.DEFAULT, 0, false));
        AudioOutput direct = policy.getAudioOutput(plain);
        assertTrue(direct instanceof AudioTrackAudioOutput);
        // Checks the exact class, so a subclass of AudioTrackAudioOutput would fail here.
        assertSame(AudioTrackAudioOutput.class, direct.getClass());
        // Both outputs are released, so the test leaves no output behind.
        wrapped.release();
        direct.release();
    }

    /**
     * An HLS open with node-probe ids reads through the racer: every request goes to the stream's
     * node with the open's user agent, the junk before a segment's packets is stripped on the way to
     * the player, and Dart gets the racer's node probes on x0.e1.
     */
    @Test
    public void anHlsOpenWithProbeIdsRacesItsNodesAndReportsTheProbes() throws Exception {
        jobs.phone.dart().listenFromDart("x0.e0", null);
        jobs.phone.dart().listenFromDart("x0.e1", null);
        String owner = "owner_0123456789abcdef";
        // Unlike the open helper, this call also sends k4, k57 and k58; each request below must
        // carry the k4 value as its User-Agent.
        jobs.call("m0", PlayerJobs.args("k0", server.url("/junk.m3u8").toString(), "k2", "hls", "k4", "probe-agent",
                "k57", owner, "k58", "batch_0123456789abcdef"));

        Map<?, ?> ready = jobs.awaitSnapshot(s -> num(s, "k32") == 3, 5000);
        assertNull(ready.get("k40"));
        assertEquals(5500L, num(jobs.call("m12", null), "k28"));
        java.util.Set<String> paths = new java.util.HashSet<>();
        // Takes exactly as many requests as the server has recorded, so takeRequest never waits
        // for one that will not come.
        for (int i = server.getRequestCount(); i > 0; i--) {
            okhttp3.mockwebserver.RecordedRequest request = server.takeRequest();
            paths.add(request.getPath());
            assertEquals("probe-agent", request.getHeader("User-Agent"));
        }
        // A set is compared, so the order and repeats of the fetches do not matter, only that
        // these four paths were requested.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("/junk.m3u8", "/seg0.ts", "/junk.ts", "/seg1.ts")),
                paths);

        // Polls for up to 5 s of wall time, settling the phone each round, until a line starting
        // with "event x0.e1 " has been sent.
        long end = System.currentTimeMillis() + 5000;
        String batch;
        do {
            jobs.phone.settle(20);
            batch = jobs.phone.sent.stream().filter(line -> line.startsWith("event x0.e1 ")).findFirst().orElse(null);
        } while (batch == null && System.currentTimeMillis() < end);
        assertNotNull("no x0.e1 batch", batch);
        // The batch text is also the failure message, so a failing run shows what was actually
        // sent.
        assertTrue(batch, batch.contains("k57=" + owner) && batch.contains("k63=127.0.0.1")
                && batch.contains("k64=true") && batch.contains("k66=262144"));
    }

    /** Opening other media releases the source it replaces: its requests are cancelled and its gate closed. */
    @Test
    public void reopeningReleasesTheReplacedSource() throws Exception {
        // Opens with k57 and k58 set, the arguments the racing test also sends, and then checks
        // the source's gate and cancel scope.
        jobs.call("m0", PlayerJobs.args("k0", server.url("/index.m3u8").toString(), "k2", "hls",
                "k57", "owner_0123456789abcdef", "k58", "batch_0123456789abcdef"));
        // The first tracker is kept so it can be inspected after it has been replaced.
        dispatch.MediaSourceTracker first = backend().sourceTracker.current;
        assertTrue(first.requestGate.open);
        open("/junk.m3u8");
        assertNotSame(first, backend().sourceTracker.current);
        assertFalse(first.requestGate.open);
        // A non-null cancelReason shows that the replaced source's cancel scope was cancelled.
        assertNotNull(((app.fetch.CancelScope) first.cancelScope).cancelReason.get());
    }
}
