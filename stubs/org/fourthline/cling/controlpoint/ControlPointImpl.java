// Stand-in for cling's org.fourthline.cling.controlpoint.ControlPointImpl (not served by any
// registry). Does the search itself: an SSDP M-SEARCH for ssdp:all sent through the loopback
// interface only (this stand-in runs on a machine whose only UPnP device is the stand-in renderer
// on 127.0.0.1, and it sends nothing off the machine); every response's LOCATION not yet in the
// registry is described and registered by RetrieveRemoteDescriptors.
package org.fourthline.cling.controlpoint;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.registry.Registry;

public class ControlPointImpl implements ControlPoint {
    private static final Logger log = Logger.getLogger(ControlPointImpl.class.getName());
    private static final String GROUP = "239.255.255.250";
    private static final int PORT = 1900;

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;

    public ControlPointImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Registry registry) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
        this.registry = registry;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public void search() {
        search(3);
    }

    @Override
    public void search(int mxSeconds) {
        getConfiguration().getAsyncProtocolExecutor().execute(() -> runSearch(mxSeconds));
    }

    /**
     * Unlike cling, which sends the search through its router and gets responses from the router,
     * this reads responses on its own socket for MX seconds plus 500 ms (MX 3 gives 3500 ms),
     * holding an executor thread that long.
     */
    private void runSearch(int mxSeconds) {
        try (MulticastSocket socket = new MulticastSocket(0)) {
            // Sends only through the loopback interface, or the default one if none is found, not
            // on every interface as cling does.
            NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            if (loopback != null) {
                socket.setNetworkInterface(loopback);
            }
            socket.setTimeToLive(4);
            socket.setSoTimeout(200);
            byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + GROUP + ":" + PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + mxSeconds + "\r\n"
                    + "ST: ssdp:all\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(GROUP), PORT));
            long deadline = System.currentTimeMillis() + mxSeconds * 1000L + 500;
            Set<String> locations = new HashSet<>();
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                String location = null;
                String usn = null;
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                for (String line : text.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        continue;
                    }
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    if (name.equals("location")) {
                        location = line.substring(colon + 1).trim();
                    } else if (name.equals("usn")) {
                        usn = line.substring(colon + 1).trim();
                    }
                }
                if (location == null || !locations.add(location)) {
                    continue;
                }
                if (usn != null && usn.startsWith(UDN.PREFIX)) {
                    int end = usn.indexOf("::");
                    UDN udn = UDN.valueOf(end > 0 ? usn.substring(0, end) : usn);
                    if (registry.getRemoteDevice(udn, false) != null) {
                        continue;
                    }
                }
                // Fetches the description on this thread, so later responses wait; any exception
                // ends the whole search with a warning.
                new RetrieveRemoteDescriptors(protocolFactory.getUpnpService(), new URL(location), 1800).run();
            }
        } catch (Exception e) {
            log.warning("Search failed: " + e);
        }
    }
}
