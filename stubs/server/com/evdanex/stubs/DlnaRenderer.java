/*
 * Answers description and control requests from one shared instance. Its fields change only inside
 * its lock, so requests on the four pool threads apply one after another. It does less than a real
 * UPnP MediaRenderer: the SCPD and event URLs it advertises answer 404, and it lists no
 * ConnectionManager service. Nothing is ever played, so PLAYING lasts until another action changes
 * it.
 */
package com.evdanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a plain DLNA media renderer on the LAN (a TV or a box), which the app reaches through its own
 * "enter the device IP" path: the user enters 127.0.0.1 and the app fetches {@code http://<ip>:49152/description.xml}.
 * No SSDP here (no multicast): the device is only found by its address. It serves its UPnP device description and
 * answers the SOAP actions of its AVTransport and RenderingControl services, keeping the transport state (the URI set,
 * playing/paused/stopped, the volume and mute) and logging each action it receives.
 */
final class DlnaRenderer {

    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private String uri = "";
    private String metadata = "";
    private String state = "NO_MEDIA_PRESENT";
    private int volume = 30;
    private boolean mute;

    static void start(int port) throws IOException {
        DlnaRenderer renderer = new DlnaRenderer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            try (exchange) {
                renderer.handle(exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("[dlna] renderer on 127.0.0.1:" + port + "/description.xml");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/description.xml")) {
            System.out.println("[dlna] GET /description.xml");
            send(exchange, 200, description());
            return;
        }
        String service = switch (path) {
            case "/AVTransport/control" -> AV_TRANSPORT;
            case "/RenderingControl/control" -> RENDERING_CONTROL;
            default -> null;
        };
        if (service == null || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
            return;
        }
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> out = new LinkedHashMap<>();
        int error;
        synchronized (this) {
            // A SOAPAction naming the other service's type fails with 401. Arguments that real
            // actions carry, such as InstanceID, Speed and Channel, are never read.
            error = soapAction.startsWith(service + "#") ? act(action, body, out) : 401;
            System.out.println("[dlna] " + action + " " + (action.equals("SetAVTransportURI") ? uri + " " : "")
                    + (error == 0 ? "-> " + state : "-> error " + error));
        }
        if (error != 0) {
            send(exchange, 500, fault(error));
            return;
        }
        StringBuilder args = new StringBuilder();
        out.forEach((name, value) -> args.append('<').append(name).append('>').append(escape(value))
                .append("</").append(name).append('>'));
        send(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + args + "</u:" + action
                + "Response>"));
    }

    /** Runs one action on the renderer's state; returns 0 or a UPnP error code. */
    private int act(String action, String body, Map<String, String> out) {
        switch (action) {
            case "SetAVTransportURI" -> {
                String next = arg(body, "CurrentURI");
                if (next == null || next.isEmpty()) return 714; // illegal MIME type / no content
                uri = next;
                metadata = arg(body, "CurrentURIMetaData") == null ? "" : arg(body, "CurrentURIMetaData");
                state = "STOPPED";
            }
            case "Play" -> {
                if (uri.isEmpty()) return 701; // transition not available
                state = "PLAYING";
            }
            case "Pause" -> {
                if (!state.equals("PLAYING")) return 701;
                state = "PAUSED_PLAYBACK";
            }
            case "Stop" -> {
                if (uri.isEmpty()) return 701;
                state = "STOPPED";
            }
            case "GetTransportInfo" -> {
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
            }
            case "GetMediaInfo" -> {
                out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                // Fixed at zero, where a real renderer reports the length of the loaded media.
                out.put("MediaDuration", "00:00:00");
                out.put("CurrentURI", uri);
                out.put("CurrentURIMetaData", metadata);
                out.put("NextURI", "");
                out.put("NextURIMetaData", "");
                out.put("PlayMedium", "NETWORK");
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
            }
            case "GetVolume" -> out.put("CurrentVolume", String.valueOf(volume));
            case "SetVolume" -> {
                String value = arg(body, "DesiredVolume");
                if (value == null || !value.strip().matches("\\d{1,3}") || Integer.parseInt(value.strip()) > 100) return 402;
                volume = Integer.parseInt(value.strip());
            }
            case "GetMute" -> out.put("CurrentMute", mute ? "1" : "0");
            case "SetMute" -> {
                String value = arg(body, "DesiredMute");
                if (value == null) return 402;
                // UPnP booleans also allow yes and no; here only 1 or true mutes, so yes reads as
                // false.
                mute = value.strip().equals("1") || value.strip().equalsIgnoreCase("true");
            }
            // This includes GetPositionInfo, a required AVTransport action, which a real renderer
            // answers.
            default -> {
                return 401; // invalid action
            }
        }
        return 0;
    }

    /** The text of the first element named [name] (any namespace prefix), XML entities decoded. */
    static String arg(String body, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?" + name + ">)",
                Pattern.DOTALL).matcher(body);
        if (!m.find()) return null;
        String text = m.group(1) == null ? "" : m.group(1);
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "<friendlyName>客厅电视 (stand-in)</friendlyName>\n"
                + "<manufacturer>Stand-in</manufacturer>\n"
                + "<modelName>Plain DLNA renderer</modelName>\n"
                + "<UDN>uuid:5a1d0000-0000-4000-8000-00000000d1a1</UDN>\n"
                + "<serviceList>\n"
                + service(AV_TRANSPORT, "AVTransport")
                + service(RENDERING_CONTROL, "RenderingControl")
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>\n";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String fault(int code) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode></UPnPError>"
                + "</detail></s:Fault>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }
}
