// Stand-in for a home router (a device, not rebuilt): a Linksys-titled web homepage, the HTTP Basic
// login and status page that the router configuration's actions use, and a UPnP IGD (description, SCPD
// and SOAP answers) whose byte counter grows at a fixed rate. It listens on port 80 of the address given
// (the gateway address the tests set in Robolectric's network shadows).
package com.renratro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Serves one HTTP server on port 80 of the given address, started by the constructor and ended by
 * stop; handle routes each request by path to a fixed homepage, a Basic-auth check for /login and
 * /status, gateway description and service documents, or SOAP replies under /ctl/, whose uptime
 * and byte count both come from the time since construction.
 */
public class Router {
    static final String WAN_CFG = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    public static final long BYTES_PER_SECOND = 1_250_000;

    private final HttpServer http;
    private final String credentials;
    private final long started = System.nanoTime();

    public Router(String address, String user, String password) throws IOException {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String soapAction = x.getRequestHeaders().getFirst("SOAPAction");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/":
                send(x, 200, "text/html", "<html><head><title>Linksys Smart Wi-Fi</title></head><body>Router</body></html>");
                break;
            case "/login":
            case "/status":
                if (!credentials.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Router\"");
                    send(x, 401, "text/html", "<html><body>401 Unauthorized</body></html>");
                } else {
                    send(x, 200, "text/html", "<html><body>wan=up uptime=" + uptime() + "</body></html>");
                }
                break;
            case "/rootDesc.xml":
                send(x, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                        + "<manufacturer>Linksys</manufacturer><modelName>Smart Wi-Fi</modelName><serviceList>"
                        + service(WAN_CFG, "WANCommonIFC1", "/WANCfg.xml", "/ctl/CmnIfCfg")
                        + service(WAN_IP, "WANIPConn1", "/WANIPCn.xml", "/ctl/IPConn")
                        + "</serviceList></device></root>");
                break;
            case "/WANCfg.xml":
                send(x, 200, "text/xml", scpd(action("GetCommonLinkProperties", "NewWANAccessType",
                        "NewLayer1UpstreamMaxBitRate", "NewLayer1DownstreamMaxBitRate", "NewPhysicalLinkStatus")
                        + action("GetTotalBytesReceived", "NewTotalBytesReceived")));
                break;
            case "/WANIPCn.xml":
                send(x, 200, "text/xml", scpd(action("GetStatusInfo", "NewConnectionStatus", "NewUptime")));
                break;
            default:
                if (path.startsWith("/ctl/") && soapAction != null) {
                    soap(x, soapAction.replace("\"", ""), body);
                } else {
                    send(x, 404, "text/plain", "not found");
                }
        }
    }

    private long uptime() {
        return (System.nanoTime() - started) / 1_000_000_000L;
    }

    private void soap(HttpExchange x, String soapAction, String body) throws IOException {
        String name = soapAction.substring(soapAction.indexOf('#') + 1);
        String type = soapAction.contains("#") ? soapAction.substring(0, soapAction.indexOf('#')) : WAN_CFG;
        String values;
        // like an IGD, it answers only an action addressed to one of its service types
        boolean known = (type.equals(WAN_CFG) || type.equals(WAN_IP)) && body.contains("xmlns:u=\"" + type + "\"");
        switch (known ? name : "") {
            case "GetCommonLinkProperties":
                values = "<NewWANAccessType>Ethernet</NewWANAccessType><NewLayer1UpstreamMaxBitRate>20000000</NewLayer1UpstreamMaxBitRate>"
                        + "<NewLayer1DownstreamMaxBitRate>100000000</NewLayer1DownstreamMaxBitRate><NewPhysicalLinkStatus>Up</NewPhysicalLinkStatus>";
                break;
            case "GetTotalBytesReceived":
                // This count is a long that keeps growing at about 1,250,000 per elapsed second,
                // whereas a UPnP gateway reports it as a 32-bit unsigned counter that wraps
                // around.
                values = "<NewTotalBytesReceived>" + (System.nanoTime() - started) * BYTES_PER_SECOND / 1_000_000_000L + "</NewTotalBytesReceived>";
                break;
            case "GetStatusInfo":
                values = "<NewConnectionStatus>Connected</NewConnectionStatus><NewUptime>" + uptime() + "</NewUptime>";
                break;
            default:
                // This fault carries only a faultstring, whereas a UPnP device also sends
                // faultcode s:Client and a detail element holding a UPnPError errorCode.
                send(x, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                        + "<faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>");
                return;
        }
        send(x, 200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + name + "Response xmlns:u=\"" + type + "\">" + values + "</u:" + name + "Response></s:Body></s:Envelope>");
    }

    private static String service(String type, String id, String scpd, String control) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>" + scpd + "</SCPDURL><controlURL>" + control + "</controlURL><eventSubURL></eventSubURL></service>";
    }

    private static String action(String name, String... outs) {
        StringBuilder b = new StringBuilder("<action><name>" + name + "</name><argumentList>");
        for (String out : outs) {
            b.append("<argument><name>").append(out).append("</name><direction>out</direction>")
                    .append("<relatedStateVariable>").append(out.substring(3)).append("</relatedStateVariable></argument>");
        }
        return b.append("</argumentList></action>").toString();
    }

    private static String scpd(String actions) {
        return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>" + actions + "</actionList></scpd>";
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }
}
