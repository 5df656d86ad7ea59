// A stand-in DLNA MediaRenderer: this machine has no DLNA renderer, so runs and tests start this
// one. It is not part of the app. It answers SSDP M-SEARCH requests on 239.255.255.250:1900 that
// come from this machine (it listens through the loopback interface, answers only senders whose
// address belongs to this machine, and sends nothing elsewhere), serves its device description and
// the SCPDs of AVTransport, RenderingControl and ConnectionManager over HTTP on 127.0.0.1, and
// keeps AVTransport and RenderingControl state (URI, metadata, transport state, position, volume,
// mute) that SOAP actions change and read.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DlnaRenderer implements Closeable {
    public static final String GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public final String udn;
    public final String friendlyName;
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final Thread ssdpThread;
    private volatile boolean closed;

    // AVTransport and RenderingControl state (instance 0), guarded by this.
    private String currentUri = "";
    private String currentUriMetaData = "";
    private String transportState = "NO_MEDIA_PRESENT";
    private long positionMs;
    private long playingSinceMs;
    private int volume = 50;
    private boolean mute;
    private final List<String> actionLog = new ArrayList<>();

    private DlnaRenderer(String friendlyName) throws IOException {
        this.udn = "uuid:" + UUID.randomUUID();
        this.friendlyName = friendlyName;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        http.createContext("/", this::handleHttp);
        http.start();
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(SSDP_PORT));
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), SSDP_PORT), loopback);
        ssdp.setNetworkInterface(loopback);
        ssdpThread = new Thread(this::serveSsdp, "standin-dlna-renderer-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** Starts a renderer named "Stand-in Renderer". */
    public static DlnaRenderer start() throws IOException {
        return start("Stand-in Renderer");
    }

    public static DlnaRenderer start(String friendlyName) throws IOException {
        return new DlnaRenderer(friendlyName);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public String descriptionLocation() {
        return "http://127.0.0.1:" + httpPort() + "/description.xml";
    }

    public synchronized String currentUri() {
        return currentUri;
    }

    public synchronized String currentUriMetaData() {
        return currentUriMetaData;
    }

    public synchronized String transportState() {
        return transportState;
    }

    public synchronized long positionMs() {
        return currentPositionMs();
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean mute() {
        return mute;
    }

    /** Names of the SOAP actions received, in order. */
    public synchronized List<String> actions() {
        return Collections.unmodifiableList(new ArrayList<>(actionLog));
    }

    @Override
    public void close() {
        closed = true;
        ssdp.close();
        http.stop(0);
    }

    // ---- SSDP -------------------------------------------------------------------------------

    private void serveSsdp() {
        // This loop only answers M-SEARCH requests. Unlike a UPnP device on a network, it never
        // sends ssdp:alive or ssdp:byebye NOTIFY messages. It also replies at once rather than
        // after a random delay bounded by the MX header.
        byte[] buffer = new byte[8192];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                continue;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            if (!text.startsWith("M-SEARCH")) {
                continue;
            }
            Map<String, String> headers = headers(text);
            InetAddress sender = packet.getAddress();
            if (sender.isAnyLocalAddress()) {
                sender = InetAddress.getLoopbackAddress();
            }
            // Searches from other hosts get no reply here, where a real renderer on the network
            // would answer them.
            if (!isThisMachine(sender)) {
                continue;
            }
            for (String target : searchTargets(headers.getOrDefault("st", ""))) {
                byte[] response = searchResponse(target).getBytes(StandardCharsets.US_ASCII);
                try {
                    ssdp.send(new DatagramPacket(response, response.length, sender, packet.getPort()));
                } catch (IOException ignored) {
                    // the searcher went away
                }
            }
        }
    }

    private static boolean isThisMachine(InetAddress address) {
        if (address.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private List<String> searchTargets(String st) {
        List<String> all = List.of("upnp:rootdevice", udn, DEVICE_TYPE, AV_TRANSPORT, RENDERING_CONTROL, CONNECTION_MANAGER);
        if (st.equals("ssdp:all")) {
            return all;
        }
        return all.contains(st) ? List.of(st) : List.of();
    }

    private String searchResponse(String target) {
        String usn = target.equals(udn) ? udn : udn + "::" + target;
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + descriptionLocation() + "\r\n"
                + "SERVER: Linux/1.0 UPnP/1.0 StandInRenderer/1.0\r\n"
                + "ST: " + target + "\r\n"
                + "USN: " + usn + "\r\n"
                + "\r\n";
    }

    private static Map<String, String> headers(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/description.xml")) {
                reply(exchange, 200, description());
            } else if (method.equals("GET") && path.equals("/AVTransport.xml")) {
                reply(exchange, 200, scpd(AV_TRANSPORT_ACTIONS));
            } else if (method.equals("GET") && path.equals("/RenderingControl.xml")) {
                reply(exchange, 200, scpd(RENDERING_CONTROL_ACTIONS));
            } else if (method.equals("GET") && path.equals("/ConnectionManager.xml")) {
                reply(exchange, 200, scpd(CONNECTION_MANAGER_ACTIONS));
            } else if (method.equals("POST") && path.startsWith("/control/")) {
                control(exchange, path.substring("/control/".length()));
            } else {
                // SUBSCRIBE requests to the advertised eventSubURL paths end here with 404, so
                // control points get no GENA events such as LastChange from this renderer.
                reply(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device>"
                + "<deviceType>" + DEVICE_TYPE + "</deviceType>"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer>"
                + "<modelName>StandInRenderer</modelName>"
                + "<UDN>" + udn + "</UDN>"
                + "<serviceList>"
                + service(AV_TRANSPORT, "AVTransport")
                + service(RENDERING_CONTROL, "RenderingControl")
                + service(CONNECTION_MANAGER, "ConnectionManager")
                + "</serviceList>"
                + "</device>"
                + "</root>";
    }

    private static String service(String type, String name) {
        return "<service>"
                + "<serviceType>" + type + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<SCPDURL>/" + name + ".xml</SCPDURL>"
                + "<controlURL>/control/" + name + "</controlURL>"
                + "<eventSubURL>/event/" + name + "</eventSubURL>"
                + "</service>";
    }

    // action name, then its arguments as "in:Name" / "out:Name"
    private static final String[][] AV_TRANSPORT_ACTIONS = {
        {"SetAVTransportURI", "in:InstanceID", "in:CurrentURI", "in:CurrentURIMetaData"},
        {"Play", "in:InstanceID", "in:Speed"},
        {"Pause", "in:InstanceID"},
        {"Stop", "in:InstanceID"},
        {"Seek", "in:InstanceID", "in:Unit", "in:Target"},
        {"GetTransportInfo", "in:InstanceID", "out:CurrentTransportState", "out:CurrentTransportStatus", "out:CurrentSpeed"},
        {"GetPositionInfo", "in:InstanceID", "out:Track", "out:TrackDuration", "out:TrackMetaData", "out:TrackURI",
            "out:RelTime", "out:AbsTime", "out:RelCount", "out:AbsCount"},
        {"GetMediaInfo", "in:InstanceID", "out:NrTracks", "out:MediaDuration", "out:CurrentURI", "out:CurrentURIMetaData",
            "out:NextURI", "out:NextURIMetaData", "out:PlayMedium", "out:RecordMedium", "out:WriteStatus"},
    };
    private static final String[][] RENDERING_CONTROL_ACTIONS = {
        {"SetVolume", "in:InstanceID", "in:Channel", "in:DesiredVolume"},
        {"GetVolume", "in:InstanceID", "in:Channel", "out:CurrentVolume"},
        {"SetMute", "in:InstanceID", "in:Channel", "in:DesiredMute"},
        {"GetMute", "in:InstanceID", "in:Channel", "out:CurrentMute"},
    };
    /**
     * Only GetProtocolInfo is offered. GetCurrentConnectionIDs and GetCurrentConnectionInfo, which
     * the ConnectionManager service requires, fall to the default case and answer 401 Invalid
     * Action.
     */
    private static final String[][] CONNECTION_MANAGER_ACTIONS = {
        {"GetProtocolInfo", "out:Source", "out:Sink"},
    };

    /**
     * These SCPDs list only action names and argument names with directions. They have no
     * relatedStateVariable and no serviceStateTable, which the UPnP service template requires, so
     * a client reading argument types from them finds none.
     */
    private static String scpd(String[][] actions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String[] action : actions) {
            sb.append("<action><name>").append(action[0]).append("</name><argumentList>");
            for (int i = 1; i < action.length; i++) {
                String[] argument = action[i].split(":");
                sb.append("<argument><name>").append(argument[1]).append("</name><direction>")
                        .append(argument[0]).append("</direction></argument>");
            }
            sb.append("</argumentList></action>");
        }
        return sb.append("</actionList></scpd>").toString();
    }

    // ---- SOAP -------------------------------------------------------------------------------

    /** A UPnP error an action answers with. */
    private static final class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private void control(HttpExchange exchange, String serviceName) throws IOException {
        String serviceType = serviceName.equals("AVTransport") ? AV_TRANSPORT
                : serviceName.equals("RenderingControl") ? RENDERING_CONTROL
                : serviceName.equals("ConnectionManager") ? CONNECTION_MANAGER : null;
        if (serviceType == null) {
            reply(exchange, 404, "");
            return;
        }
        String actionName;
        Map<String, String> in = new LinkedHashMap<>();
        try {
            Document document = parse(exchange.getRequestBody().readAllBytes());
            Element body = (Element) document.getElementsByTagNameNS("*", "Body").item(0);
            Element action = firstElement(body);
            actionName = action.getLocalName();
            NodeList arguments = action.getChildNodes();
            for (int i = 0; i < arguments.getLength(); i++) {
                Node argument = arguments.item(i);
                if (argument instanceof Element) {
                    in.put(argument.getLocalName(), argument.getTextContent());
                }
            }
        } catch (Exception e) {
            reply(exchange, 500, fault(401, "Invalid Action"));
            return;
        }
        Map<String, String> out;
        try {
            synchronized (this) {
                actionLog.add(actionName);
                out = invoke(serviceName, actionName, in);
            }
        } catch (UpnpError error) {
            reply(exchange, 500, fault(error.code, error.getMessage()));
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        sb.append("<u:").append(actionName).append("Response xmlns:u=\"").append(serviceType).append("\">");
        for (Map.Entry<String, String> entry : out.entrySet()) {
            sb.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        sb.append("</u:").append(actionName).append("Response></s:Body></s:Envelope>");
        reply(exchange, 200, sb.toString());
    }

    private Map<String, String> invoke(String service, String action, Map<String, String> in) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        if (!service.equals("ConnectionManager") && !"0".equals(in.get("InstanceID"))) {
            throw new UpnpError(718, "Invalid InstanceID");
        }
        switch (service + "#" + action) {
            case "AVTransport#SetAVTransportURI":
                currentUri = in.getOrDefault("CurrentURI", "");
                currentUriMetaData = in.getOrDefault("CurrentURIMetaData", "");
                positionMs = 0;
                transportState = currentUri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                return out;
            // Speed is never read, so any value plays at the normal rate.
            case "AVTransport#Play":
                if (currentUri.isEmpty()) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (!transportState.equals("PLAYING")) {
                    transportState = "PLAYING";
                    playingSinceMs = System.currentTimeMillis();
                }
                return out;
            case "AVTransport#Pause":
                if (!transportState.equals("PLAYING")) {
                    throw new UpnpError(701, "Transition not available");
                }
                positionMs = currentPositionMs();
                transportState = "PAUSED_PLAYBACK";
                return out;
            case "AVTransport#Stop":
                if (!currentUri.isEmpty()) {
                    transportState = "STOPPED";
                }
                positionMs = 0;
                return out;
            case "AVTransport#Seek": {
                String unit = in.getOrDefault("Unit", "");
                if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) {
                    throw new UpnpError(710, "Seek mode not supported");
                }
                if (currentUri.isEmpty()) {
                    throw new UpnpError(701, "Transition not available");
                }
                long target = parseTime(in.getOrDefault("Target", ""));
                if (target < 0) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                positionMs = target;
                playingSinceMs = System.currentTimeMillis();
                return out;
            }
            case "AVTransport#GetTransportInfo":
                out.put("CurrentTransportState", transportState);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                return out;
            case "AVTransport#GetPositionInfo":
                out.put("Track", currentUri.isEmpty() ? "0" : "1");
                // There is no real media, so durations stay fixed at zero while RelTime keeps
                // growing during PLAYING, past any length the track would have.
                out.put("TrackDuration", "00:00:00");
                out.put("TrackMetaData", currentUriMetaData);
                out.put("TrackURI", currentUri);
                out.put("RelTime", formatTime(currentPositionMs()));
                out.put("AbsTime", formatTime(currentPositionMs()));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                return out;
            case "AVTransport#GetMediaInfo":
                out.put("NrTracks", currentUri.isEmpty() ? "0" : "1");
                out.put("MediaDuration", "00:00:00");
                out.put("CurrentURI", currentUri);
                out.put("CurrentURIMetaData", currentUriMetaData);
                out.put("NextURI", "");
                out.put("NextURIMetaData", "");
                out.put("PlayMedium", "NETWORK");
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
                return out;
            // Channel is not read by any RenderingControl action, so all channels share one volume
            // and one mute value.
            case "RenderingControl#SetVolume": {
                int desired;
                try {
                    desired = Integer.parseInt(in.getOrDefault("DesiredVolume", "").trim());
                } catch (NumberFormatException e) {
                    throw new UpnpError(402, "Invalid Args");
                }
                if (desired < 0 || desired > 100) {
                    throw new UpnpError(402, "Invalid Args");
                }
                volume = desired;
                return out;
            }
            case "RenderingControl#GetVolume":
                out.put("CurrentVolume", String.valueOf(volume));
                return out;
            case "RenderingControl#SetMute":
                // Only "1" or "true" mute. Any other value, including the UPnP boolean "yes",
                // unmutes instead of being rejected.
                mute = "1".equals(in.get("DesiredMute")) || "true".equalsIgnoreCase(in.get("DesiredMute"));
                return out;
            case "RenderingControl#GetMute":
                out.put("CurrentMute", mute ? "1" : "0");
                return out;
            case "ConnectionManager#GetProtocolInfo":
                out.put("Source", "");
                out.put("Sink", "http-get:*:video/mp4:*,http-get:*:video/mp2t:*,http-get:*:video/x-matroska:*,"
                        + "http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/dash+xml:*");
                return out;
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private long currentPositionMs() {
        if (transportState.equals("PLAYING")) {
            return positionMs + (System.currentTimeMillis() - playingSinceMs);
        }
        return positionMs;
    }

    /** "H+:MM:SS[.fff]" to milliseconds, -1 when it does not parse. */
    private static long parseTime(String s) {
        String[] parts = s.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>";
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element firstElement(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return (Element) children.item(i);
            }
        }
        throw new IllegalArgumentException("empty element");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Runs a renderer until the process is stopped, printing its description location. */
    public static void main(String[] args) throws Exception {
        DlnaRenderer renderer = start(args.length > 0 ? args[0] : "Stand-in Renderer");
        System.out.println("stand-in DLNA renderer " + renderer.udn + " at " + renderer.descriptionLocation());
        Thread.currentThread().join();
    }
}
