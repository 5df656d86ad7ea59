/*
 * Runs one DLNA command synchronously against a device found by UDN in the Cling registry of a
 * DlnaController, chosen by kind. Each kind waits for the control point with
 * awaitControlPoint(3000) and then looks the device up. Kind 1 casts media: it sends Stop, sets
 * the transport URI with DIDL-Lite metadata, pauses 300 ms and sends Play. Kind 0 only confirms
 * the device exists, and every other kind sends a RenderingControl SetVolume. Success returns
 * true; an unknown device or a blank URL throws IllegalArgumentException, and every throwable is
 * rethrown unchanged.
 */
package app.foreground;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.flutter.plugin.common.MethodCall;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Runs a DLNA device lookup (kind 0), a cast (kind 1) or a volume change
 * (any other kind) through the Cling control point of the controller.
 */
public final class DlnaCommandTask implements Function0 {
    /**
     * 0 checks a device, 1 casts, and any other value sets volume.
     */
    public final int kind;
    /**
     * Source of the arguments deviceId, url, title and volume.
     */
    public final MethodCall params;
    public final DlnaController controller;

    public DlnaCommandTask(MethodCall methodCall, DlnaController dlnaController, int n) {
        this.kind = n;
        this.params = methodCall;
        this.controller = dlnaController;
    }

    @Override
    public Object invoke() {
        try {
            switch (this.kind) {
                case 1:
                    String url;
                    MethodCall call = this.params;
                    // A missing deviceId is looked up as the empty string rather than rejected
                    // here.
                    String udn = (String) call.argument("deviceId");
                    if (udn == null) {
                        udn = "";
                    }
                    url = (String) call.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "";
                    }
                    // A missing or blank title is sent as "Video".
                    if (StringsKt.isBlank(title)) {
                        title = "Video";
                    }
                    // The URL is checked before awaiting the control point, so a blank URL fails
                    // without waiting.
                    if (StringsKt.isBlank(url)) {
                        throw new IllegalArgumentException("Missing DLNA media URL");
                    }
                    AndroidUpnpService binder = this.controller.awaitControlPoint(3000);
                    RemoteDevice remote = DlnaController.findDevice(binder, udn);
                    if (remote == null) {
                        throw new IllegalArgumentException(
                                        ("DLNA device not found in Cling registry: " +
                                        udn));
                    }
                    RemoteService avTransport = DlnaController.findService(remote, "AVTransport");
                    // Stop is sent before the new URI is set; it passes true as the last argument,
                    // where SetAVTransportURI and Play pass false.
                    DlnaController.invokeAction(binder, avTransport, "Stop",
                            MapsKt.mapOf(new Pair("InstanceID", "0")),
                            true);
                    // Local time in the pattern yyyy-MM-dd'T'HH:mm:ss, sent as dc:date in the
                    // metadata.
                    String didl =
                                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                                    Locale.US)
                                                    .format(new Date());
                    // The item id is the decimal hashCode of the URL, so the same URL always gets
                    // the same id; it may be negative.
                    String stableId = DlnaController.escapeXml(String.valueOf(url.hashCode()));
                    String escapedTitle = DlnaController.escapeXml(title);
                    Intrinsics.checkNotNullExpressionValue(Locale.US, "US");
                    // The lower-cased copy is used only to match extensions; CurrentURI sends the
                    // URL unchanged.
                    String cssSelector = url.toLowerCase(Locale.US);
                    Intrinsics.checkNotNullExpressionValue(cssSelector, "toLowerCase(...)");
                    String mime = StringsKt.endsWith(cssSelector, ".m3u8", false) ? "application/vnd.apple.mpegurl" : (StringsKt.endsWith(cssSelector, ".mpd", false) ? "application/dash+xml" : (StringsKt.endsWith(cssSelector, ".mp4", false) ? "video/mp4" : (StringsKt.endsWith(cssSelector, ".mkv", false) ? "video/x-matroska" : (StringsKt.endsWith(cssSelector, ".ts", false) ? "video/mp2t" : "video/*"))));
                    Pair[] entries = new Pair[3];
                            entries[0] = new Pair("InstanceID", "0");
                            entries[1] = new Pair("CurrentURI", url);
                            String escapedUrl = DlnaController.escapeXml(url);
                            // The title and URL are XML-escaped inside the DIDL-Lite document,
                            // while CurrentURI carries the raw URL.
                            entries[2] = new Pair("CurrentURIMetaData", new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?><DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"")
                                    .append(stableId).append("\" parentID=\"0\" restricted=\"1\"><dc:title>").append(escapedTitle)
                                    .append("</dc:title><upnp:class>object.item.videoItem</upnp:class><dc:date>").append(didl)
                                    .append("</dc:date><res protocolInfo=\"http-get:*:").append(mime).append(":*\">").append(escapedUrl)
                                    .append("</res></item></DIDL-Lite>").toString());
                    DlnaController.invokeAction(binder, avTransport, "SetAVTransportURI",
                                    MapsKt.mapOf(entries), false);
                    // Waits 300 ms between setting the URI and sending Play.
                    Thread.sleep(300L);
                    Pair[] playEntries = new Pair[2];
                    playEntries[0] = new Pair("InstanceID", "0");
                            playEntries[1] = new Pair("Speed", "1");
                            DlnaController.invokeAction(binder, avTransport, "Play",
                                    MapsKt.mapOf(playEntries), false);
                    return true;
                default:
                    String udn2;
                    MethodCall call2 = this.params;
                    udn2 = (String) call2.argument("deviceId");
                    if (udn2 == null) {
                        udn2 = "";
                    }
                    // Volume is a fraction scaled to a percent and truncated: 0.457 becomes 45,
                    // 1.5 becomes 150 and is clamped to 100, a negative value becomes 0, and a
                    // missing value gives 100.
                    Double volume = (Double) call2.argument("volume");
                    int percent = RangesKt.coerceIn(
                                    (int) ((volume != null ? volume : 1.0) * 100.0),
                                    0,
                                    100);
                    AndroidUpnpService binder2 = this.controller.awaitControlPoint(3000);
                    RemoteDevice remote2 = DlnaController.findDevice(binder2, udn2);
                    if (remote2 == null) {
                        throw new IllegalArgumentException(
                                        ("DLNA device not found in Cling registry: " +
                                        udn2));
                    }
                    // Volume goes to the Master channel of instance 0, with true as the last
                    // argument, like Stop.
                    RemoteService rendering = DlnaController.findService(remote2, "RenderingControl");
                    Pair[] volumeEntries = new Pair[3];
                                    volumeEntries[0] = new Pair("InstanceID", "0");
                                    volumeEntries[1] = new Pair("Channel", "Master");
                                    volumeEntries[2] = new Pair("DesiredVolume", String.valueOf(percent));
                                    DlnaController.invokeAction(binder2, rendering, "SetVolume",
                                            MapsKt.mapOf(volumeEntries), true);
                    return true;
                case 0:
                    String udn3;
                    MethodCall call3 = this.params;
                    udn3 = (String) call3.argument("deviceId");
                    if (udn3 == null) {
                        udn3 = "";
                    }
                    AndroidUpnpService binder3 = this.controller.awaitControlPoint(3000);
                    // This kind sends no action; it only reports whether the device is in the
                    // registry.
                    if (DlnaController.findDevice(binder3, udn3) != null) {
                        return true;
                    }
                    throw new IllegalArgumentException(
                            ("DLNA device not found in Cling registry: " +
                            udn3));
            }
        } catch (Throwable t) {
            // The returned RuntimeException is never produced; sneakyThrow always throws first.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions through invoke(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
