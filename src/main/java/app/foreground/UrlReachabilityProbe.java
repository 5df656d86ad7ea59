/*
 * Checks whether a DLNA device's description URL answers over HTTP, as a Callable that returns 0,
 * 1 or 2. It returns 0 when the controller no longer accepts the mode value as current, when the
 * URL is missing or not http/https, or when the request fails in any way. On a 2xx or 3xx response
 * it reads one byte, then returns 2 if the device is already known in the given map and 1
 * otherwise.
 */
package app.foreground;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import org.fourthline.cling.model.meta.RemoteDevice;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class UrlReachabilityProbe implements Callable {
    public final DlnaController owner;
    public final int mode;
    public final RemoteDevice device;
    public final LinkedHashMap registry;

    public UrlReachabilityProbe(DlnaController dlnaController, int i2, RemoteDevice remoteDevice, LinkedHashMap linkedHashMap) {
        this.owner = dlnaController;
        this.mode = i2;
        this.device = remoteDevice;
        this.registry = linkedHashMap;
    }

    @Override
    public final Object call() {
        DlnaController dlnaController = this.owner;
        int i2 = this.mode;
        RemoteDevice remoteDevice = this.device;
        LinkedHashMap linkedHashMap = this.registry;
        if (dlnaController.isCurrent(i2)) {
            URL url = remoteDevice.getIdentity().getDescriptorURL();
            if (url == null || (!StringsKt.equals(url.getProtocol(), "http", true) && !StringsKt.equals(url.getProtocol(), "https", true))) {
                return 0;
            }
            HttpURLConnection httpURLConnection = null;
            try {
                URLConnection openConnection = url.openConnection();
                if (openConnection instanceof HttpURLConnection) {
                    httpURLConnection = (HttpURLConnection) openConnection;
                }
                if (httpURLConnection == null) {
                    return 0;
                }
                // The 650 ms connect and read timeouts keep a probe of an unreachable device
                // short.
                httpURLConnection.setConnectTimeout(650);
                httpURLConnection.setReadTimeout(650);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("User-Agent", "Android UPnP/1.1 XHTRebuild/1.0");
                int responseCode = httpURLConnection.getResponseCode();
                // Only codes from 200 to 399 count as reachable. Any other code throws, falls into
                // the catch below and gives 0.
                if (200 <= responseCode && responseCode < 400) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        // One byte is read to confirm the body is readable. If the read throws,
                        // the stream is closed and the error goes to the catch below.
                        inputStream.read(new byte[1]);
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(inputStream, th2);
                        throw th2;
                    }
                    inputStream.close();
                } else {
                    throw new IllegalStateException("HTTP " + responseCode);
                }
            } catch (Throwable th3) {
                th3.getMessage();
                url.toString();
                // A connection is disconnected only if one was opened; every failure path returns
                // 0.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                return 0;
            }
            httpURLConnection.disconnect();
            // Returns 2 when isKnownDevice finds the device in the map and 1 otherwise.
            return Integer.valueOf(DlnaController.isKnownDevice(linkedHashMap, remoteDevice) ? 2 : 1);
        }
        return 0;
    }
}
