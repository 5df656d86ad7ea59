/*
 * Robolectric tests of DLNA discovery on x0.l0, control on x0.l1 and the UrlReachabilityProbe. The
 * first test starts a DlnaRenderer on this machine and finds it by discovery. It then connects,
 * loads media, pauses, plays, seeks, sets the volume and stops. After each step it checks the
 * renderer's state, and at the end the full list of actions the renderer received. The second
 * checks how a newer discovery request affects an older one and what stopDiscovery accepts. The
 * third runs the probe directly against a MockWebServer's queued responses, an unsupported scheme,
 * a refused connection and a bumped discoveryGeneration.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytedor.tbg.wjapp.start.Phone;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.DlnaRenderer;

/** DLNA discovery on x0.l0 and control on x0.l1, against the stand-in renderer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DlnaJobsTest {

  /**
   * Arguments come as alternating key and value pairs; keys must be strings.
   */
  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** Lets the phone run until the renderer reaches state (actions sent without waiting). */
  private static void awaitState(Phone phone, DlnaRenderer renderer, String state) throws Exception {
    // Up to 100 settles of 20 ms, about 2 s, because loadMedia and play answer before the renderer
    // changes state.
    for (int i = 0; i < 100 && !renderer.transportState().equals(state); i++) phone.settle(20);
    assertEquals(state, renderer.transportState());
  }

  @Test
  public void discoversTheRendererAndControlsIt() throws Exception {
    try (DlnaRenderer renderer = DlnaRenderer.start()) {
      Phone phone = Phone.start(null);
      DartMessenger.Reply found =
          phone.call("x0.l0", "discoverDevices", map("timeoutMs", 1000, "requestId", 1));
      // The expected beginning of the device's printed map: its UDN as id, the renderer's friendly
      // name, the loopback address, its HTTP port and its description location.
      String device =
          "{id=" + renderer.udn + ", name=Stand-in Renderer, address=127.0.0.1, port="
              + renderer.httpPort() + ", metadata={descriptionLocation="
              + renderer.descriptionLocation();
      // The reply's device list must begin with that device; the printed reply doubles as the
      // failure message.
      assertTrue(Phone.show(found), Phone.show(found).startsWith("[" + device));
      // Progress reaches Dart on the main engine's x0.i0 channel.
      boolean progress = false;
      for (String s : phone.sent) {
        // At least one devicesUpdated message for requestId 1 must list the same device first.
        progress |= s.startsWith("x0.i0.devicesUpdated {requestId=1, devices=[" + device);
      }
      assertTrue(phone.sent.toString(), progress);

      Map<String, Object> id = map("deviceId", renderer.udn);
      assertEquals(Boolean.TRUE, phone.call("x0.l1", "connect", id).result);
      String url = "http://127.0.0.1:9/movie.m3u8";
      // The title contains an ampersand so the escaping in the metadata can be checked.
      Map<String, Object> media = map("deviceId", renderer.udn, "url", url, "title", "Tom & Jerry");
      assertEquals(Boolean.TRUE, phone.call("x0.l1", "loadMedia", media).result);
      awaitState(phone, renderer, "PLAYING");
      assertEquals(url, renderer.currentUri());
      // In the DIDL metadata & becomes &amp;, and the .m3u8 URL yields the HLS MIME type in
      // protocolInfo.
      assertTrue(renderer.currentUriMetaData().contains("<dc:title>Tom &amp; Jerry</dc:title>"));
      assertTrue(renderer.currentUriMetaData().contains("protocolInfo=\"http-get:*:application/vnd.apple.mpegurl:*\""));

      assertEquals(Boolean.TRUE, phone.call("x0.l1", "pause", id).result);
      // Pause is checked straight away, while play has to be waited for.
      assertEquals("PAUSED_PLAYBACK", renderer.transportState());
      assertEquals(Boolean.TRUE, phone.call("x0.l1", "play", id).result);
      awaitState(phone, renderer, "PLAYING");
      assertEquals(
          Boolean.TRUE,
          phone.call("x0.l1", "seek", map("deviceId", renderer.udn, "positionMs", 3725999)).result);
      long position = renderer.positionMs();
      assertTrue("position " + position, position >= 3725000 && position < 3727000);
      assertEquals(
          Boolean.TRUE,
          phone.call("x0.l1", "setVolume", map("deviceId", renderer.udn, "volume", 0.456)).result);
      // A volume of 0.456 arrives as 45, so the fraction is scaled to 0–100 and cut, not rounded:
      // 45.6 would round to 46.
      assertEquals(45, renderer.volume());
      assertEquals(Boolean.TRUE, phone.call("x0.l1", "stop", id).result);
      assertEquals("STOPPED", renderer.transportState());
      assertEquals(
          Arrays.asList("Stop", "SetAVTransportURI", "Play", "Pause", "Play", "Seek", "SetVolume", "Stop"),
          renderer.actions());

      assertEquals(
          "error DLNA_CLING_FAILED DLNA device not found in Cling registry: uuid:nothing-here null",
          Phone.show(phone.call("x0.l1", "connect", map("deviceId", "uuid:nothing-here"))));
      assertEquals(Boolean.TRUE, phone.call("x0.l1", "release", null).result);
    }
  }

  @Test
  public void anOlderRequestIsCancelledAndStopOnlyStopsTheActiveOne() throws Exception {
    Phone phone = Phone.start(null);
    DartMessenger dart = phone.dart();
    // Discovery 5 is left running.
    dart.callFromDart("x0.l0", "discoverDevices", map("timeoutMs", 1000, "requestId", 5));
    // A second discovery, requestId 4, arriving while 5 runs is answered at once as superseded.
    assertEquals(
        "error DLNA_DISCOVERY_CANCELLED Superseded DLNA discovery request null",
        Phone.show(dart.callFromDart("x0.l0", "discoverDevices", map("timeoutMs", 1000, "requestId", 4))));
    // stopDiscovery answers true only for the active request, 5, and false for 4.
    assertEquals(Boolean.FALSE, dart.callFromDart("x0.l0", "stopDiscovery", map("requestId", 4)).result);
    assertEquals(Boolean.TRUE, dart.callFromDart("x0.l0", "stopDiscovery", map("requestId", 5)).result);
  }

  @Test
  public void reachabilityProbeAnswers() throws Exception {
    DlnaController controller =
        new DlnaController(RuntimeEnvironment.getApplication(), new DlnaDiscovery(RuntimeEnvironment.getApplication()));
    // Captured before any probe; bumping it later makes a probe carrying this value stale.
    int generation = controller.discoveryGeneration;
    LinkedHashMap<String, Object> found = new LinkedHashMap<>();
    try (MockWebServer server = new MockWebServer()) {
      // Two bodies and then a 404, taken in order by the three probes that reach the server.
      server.enqueue(new MockResponse().setBody("<root/>"));
      server.enqueue(new MockResponse().setBody("<root/>"));
      server.enqueue(new MockResponse().setResponseCode(404));
      server.start();
      String location = server.url("/description.xml").toString();

      // With nothing in found, a reachable location returns 1.
      assertEquals(1, probe(controller, generation, location, found));
      // The probe's description request carries this User-Agent.
      assertEquals("Android UPnP/1.1 XHTRebuild/1.0", server.takeRequest().getHeader("User-Agent"));
      found.put("uuid:probe", "known");
      // With uuid:probe already in found, the same kind of answer returns 2.
      assertEquals(2, probe(controller, generation, location, found));
      assertEquals(0, probe(controller, generation, location, found)); // 404
      // An ftp location gives 0.
      assertEquals(0, probe(controller, generation, "ftp://127.0.0.1/description.xml", found));
      server.shutdown();
      // The server is shut down, so the connection is refused and the probe gives 0.
      assertEquals(0, probe(controller, generation, location, found)); // refused
      synchronized (controller) {
        // Bumped while holding the controller's monitor, which makes the captured generation old.
        controller.discoveryGeneration++;
      }
      // A probe carrying the old generation returns 0.
      assertEquals(0, probe(controller, generation, "http://127.0.0.1:9/", found)); // stale
    }
  }

  private static Object probe(DlnaController controller, int generation, String location, LinkedHashMap<String, Object> found)
      throws Exception {
    // A remote device with UDN uuid:probe, a max age of 1800 and the given location as its
    // descriptor URL, without services or embedded devices.
    RemoteDevice device =
        new RemoteDevice(
            new RemoteDeviceIdentity(UDN.valueOf("uuid:probe"), 1800, new URL(location)),
            DlnaRenderer.DEVICE_TYPE, null, new RemoteService[0], new RemoteDevice[0]);
    // call() runs the probe on the test's thread and returns its result.
    return new UrlReachabilityProbe(controller, generation, device, found).call();
  }
}
