// Stand-in for cling's org.fourthline.cling.protocol.sync.SendingAction (not served by any
// registry). Does the work itself: posts the action as a SOAP 1.1 request to the control URL over
// HTTP and reads the response's output arguments or its UPnPError into the invocation.
package org.fourthline.cling.protocol.sync;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.control.IncomingActionResponseMessage;
import org.fourthline.cling.model.meta.Action;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Does the whole exchange in run() with HttpURLConnection instead of going through cling's
 * SendingSync base class and stream client. Either the response message is set or, when the
 * exchange throws, the invocation's failure is set and the message stays null.
 */
public class SendingAction implements Runnable {
    /** cling's ErrorCode.ACTION_FAILED. */
    private static final int ACTION_FAILED = 501;

    protected final UpnpService upnpService;
    protected final ActionInvocation actionInvocation;
    protected final URL controlURL;
    private IncomingActionResponseMessage outputMessage;

    public SendingAction(UpnpService upnpService, ActionInvocation actionInvocation, URL controlURL) {
        this.upnpService = upnpService;
        this.actionInvocation = actionInvocation;
        this.controlURL = controlURL;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    /** Null when no response came back; the invocation then holds the failure. */
    public IncomingActionResponseMessage getOutputMessage() {
        return outputMessage;
    }

    @Override
    public void run() {
        Action action = actionInvocation.getAction();
        String serviceType = action.getService().getServiceType().toString();
        HttpURLConnection connection = null;
        try {
            byte[] body = envelope(action, serviceType).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) controlURL.openConnection();
            // The timeouts are fixed at 5 s for connecting and 10 s for reading, while cling takes
            // them from its stream client configuration.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action.getName() + "\"");
            connection.setRequestProperty("User-Agent", "Cling/2.0 UPnP/1.0");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            String message = connection.getResponseMessage();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String responseBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            UpnpResponse response = new UpnpResponse(status, message != null ? message : "");
            outputMessage = new IncomingActionResponseMessage(response, responseBody);
            if (response.isFailed()) {
                actionInvocation.setFailure(readFault(responseBody, response));
            } else {
                readOutput(responseBody, action);
            }
        } catch (Exception e) {
            outputMessage = null;
            actionInvocation.setFailure(new ActionException(ACTION_FAILED,
                    "Connection error or no response received: " + e, e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String envelope(Action action, String serviceType) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action.getName()).append(" xmlns:u=\"").append(serviceType).append("\">");
        Map<String, Object> input = actionInvocation.getInputMap();
        List<String> names = new ArrayList<>(action.getInputArgumentNames());
        // Input names the action doesn't declare are still sent, after the declared ones in
        // insertion order; cling's invocation refuses such names when they are set.
        for (String name : input.keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        for (String name : names) {
            Object value = input.get(name);
            sb.append('<').append(name).append('>')
                    .append(escape(value == null ? "" : value.toString()))
                    .append("</").append(name).append('>');
        }
        sb.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");
        return sb.toString();
    }

    private void readOutput(String body, Action action) throws Exception {
        Element response = firstByLocalName(parse(body), action.getName() + "Response");
        if (response == null) {
            return;
        }
        NodeList children = response.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                actionInvocation.setOutput(localName(child), child.getTextContent());
            }
        }
    }

    private static ActionException readFault(String body, UpnpResponse response) {
        try {
            Document document = parse(body);
            Element code = firstByLocalName(document, "errorCode");
            Element description = firstByLocalName(document, "errorDescription");
            if (code != null) {
                return new ActionException(Integer.parseInt(code.getTextContent().trim()),
                        description != null ? description.getTextContent().trim() : "");
            }
        } catch (Exception ignored) {
            // not a SOAP fault
        }
        return new ActionException(ACTION_FAILED,
                "Non-recoverable remote execution failure: " + response.getResponseDetails());
    }

    private static Document parse(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element firstByLocalName(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
