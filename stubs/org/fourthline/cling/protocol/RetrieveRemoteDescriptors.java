// Stand-in for cling's org.fourthline.cling.protocol.RetrieveRemoteDescriptors (not served by any
// registry). Does the work itself: fetches the device description at a search response's
// LOCATION and each service's SCPD over HTTP, builds the RemoteDevice and adds it to the registry.
package org.fourthline.cling.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Built from a descriptor URL instead of cling's discovered RemoteDevice. It keeps no set of
 * retrievals in progress, so every run fetches and parses the descriptors again, even while
 * another retrieval of the same URL is running or after the device is already in the registry.
 */
public class RetrieveRemoteDescriptors implements Runnable {
    private static final Logger log = Logger.getLogger(RetrieveRemoteDescriptors.class.getName());

    protected final UpnpService upnpService;
    protected final URL descriptorURL;
    protected final Integer maxAgeSeconds;

    public RetrieveRemoteDescriptors(UpnpService upnpService, URL descriptorURL, Integer maxAgeSeconds) {
        this.upnpService = upnpService;
        this.descriptorURL = descriptorURL;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Override
    public void run() {
        try {
            RemoteDevice device = describe();
            upnpService.getRegistry().addDevice(device);
        } catch (Exception e) {
            // The failure is only logged, whereas cling also reports it to the registry's
            // listeners as a discovery failure.
            log.warning("Could not hydrate device or its services from descriptor " + descriptorURL + ": " + e);
        }
    }

    /**
     * Public here and taking no descriptor text, unlike cling's protected describe step. Callers
     * can use it to build the device without adding it to the registry.
     */
    public RemoteDevice describe() throws Exception {
        Document document = parse(get(descriptorURL));
        Element root = document.getDocumentElement();
        String urlBase = childText(root, "URLBase");
        URL baseURL = urlBase != null ? new URL(urlBase) : null;
        Element device = child(root, "device");
        if (device == null) {
            throw new IllegalStateException("No <device> in descriptor");
        }
        return device(device, baseURL);
    }

    private RemoteDevice device(Element device, URL baseURL) throws Exception {
        URL base = baseURL != null ? baseURL : descriptorURL;
        String udn = childText(device, "UDN");
        if (udn == null) {
            throw new IllegalStateException("Missing UDN in descriptor " + descriptorURL);
        }
        DeviceDetails details = new DeviceDetails(baseURL, childText(device, "friendlyName"),
                new ManufacturerDetails(childText(device, "manufacturer")),
                new ModelDetails(childText(device, "modelName")));
        List<RemoteService> services = new ArrayList<>();
        Element serviceList = child(device, "serviceList");
        if (serviceList != null) {
            for (Element service : children(serviceList, "service")) {
                String type = childText(service, "serviceType");
                if (type == null) {
                    continue;
                }
                URI scpd = uri(childText(service, "SCPDURL"));
                Action[] actions = scpd != null ? actions(new URL(base, scpd.toString())) : new Action[0];
                services.add(new RemoteService(ServiceType.valueOf(type), childText(service, "serviceId"), scpd,
                        uri(childText(service, "controlURL")), uri(childText(service, "eventSubURL")), actions));
            }
        }
        List<RemoteDevice> embedded = new ArrayList<>();
        Element deviceList = child(device, "deviceList");
        if (deviceList != null) {
            for (Element child : children(deviceList, "device")) {
                embedded.add(device(child, baseURL));
            }
        }
        return new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(udn), maxAgeSeconds, descriptorURL),
                childText(device, "deviceType"), details,
                services.toArray(new RemoteService[0]), embedded.toArray(new RemoteDevice[0]));
    }

    /** An SCPD that can't be read gives a service without actions. */
    private Action[] actions(URL scpdURL) {
        List<Action> actions = new ArrayList<>();
        try {
            Element actionList = child(parse(get(scpdURL)).getDocumentElement(), "actionList");
            if (actionList != null) {
                for (Element action : children(actionList, "action")) {
                    List<String> in = new ArrayList<>();
                    List<String> out = new ArrayList<>();
                    Element argumentList = child(action, "argumentList");
                    if (argumentList != null) {
                        for (Element argument : children(argumentList, "argument")) {
                            ("out".equalsIgnoreCase(childText(argument, "direction")) ? out : in)
                                    .add(childText(argument, "name"));
                        }
                    }
                    actions.add(new Action(childText(action, "name"), in, out));
                }
            }
        } catch (Exception e) {
            log.warning("Could not read service descriptor " + scpdURL + ": " + e);
        }
        return actions.toArray(new Action[0]);
    }

    private static URI uri(String s) {
        return s == null ? null : URI.create(s.trim());
    }

    private static String get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "Cling/2.0 UPnP/1.0");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(name(node))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String childText(Element parent, String name) {
        Element element = child(parent, name);
        if (element == null) {
            return null;
        }
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
