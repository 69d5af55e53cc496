// Stand-in for the Wi-Fi router the phone is on: answers SSDP searches, serves its UPnP description and the IdentifyModel protocol.
package standin.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A router on 127.0.0.1. SSDP (UDP): an M-SEARCH whose ST is ssdp:all, upnp:rootdevice or the
 * device type gets a unicast "HTTP/1.1 200 OK" with LOCATION http://127.0.0.1:&lt;http port&gt;/description.xml.
 * HTTP: GET /description.xml is the UPnP device description (manufacturer, modelName, modelNumber);
 * GET / and POST /login are the IdentifyModel protocol (see com.ndk.identifymodel.ModelIdentifier):
 * GET / answers model, version and vendor; POST /login with the admin user name and password
 * answers key_prefix=model and key_suffix=" version", else 403.
 * An SSDP port below 0 leaves UPnP off (no SSDP answers).
 */
public final class RouterDevice {
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    private final String manufacturer;
    private final String model;
    private final String version;
    private final String user;
    private final String password;
    private final DatagramSocket ssdp;
    private final HttpServer http;

    private RouterDevice(String manufacturer, String model, String version, String user, String password,
                         int ssdpPort, int httpPort) throws IOException {
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
        this.user = user;
        this.password = password;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = ssdpPort < 0 ? null : new DatagramSocket(new InetSocketAddress(local, ssdpPort));
        if (ssdp != null) {
            Thread answer = new Thread(this::answerSearches, "router-ssdp");
            answer.setDaemon(true);
            answer.start();
        }
    }

    /** Starts the router; port 0 takes a free port, an SSDP port below 0 leaves UPnP off. */
    public static RouterDevice start(String manufacturer, String model, String version, String user,
                                     String password, int ssdpPort, int httpPort) throws IOException {
        return new RouterDevice(manufacturer, model, version, user, password, ssdpPort, httpPort);
    }

    /** The UDP port answering SSDP searches, or -1 when UPnP is off. */
    public int ssdpPort() {
        return ssdp == null ? -1 : ssdp.getLocalPort();
    }

    /** The HTTP port serving the description and the IdentifyModel protocol. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(search, "ST");
                if (!search.startsWith("M-SEARCH") || st == null
                        || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE))) {
                    continue;
                }
                // The reply's ST is always upnp:rootdevice, even when the search asked for
                // ssdp:all or the device type, and one reply goes out per search; under UPnP a
                // device answers with the search target it was asked for, and with several replies
                // for ssdp:all.
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort() + "/description.xml\r\n"
                        + "SERVER: Linux/3.10 UPnP/1.0 " + manufacturer + "/" + version + "\r\n"
                        + "ST: upnp:rootdevice\r\n"
                        + "USN: uuid:" + uuid() + "::upnp:rootdevice\r\n"
                        + "\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The value of a header line of an SSDP message (name case-insensitive), or null. */
    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private String uuid() {
        return java.util.UUID.nameUUIDFromBytes((manufacturer + model + version).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("/description.xml")) {
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                    + "<device>\n"
                    + "<deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                    + "<friendlyName>" + xml(model) + "</friendlyName>\n"
                    + "<manufacturer>" + xml(manufacturer) + "</manufacturer>\n"
                    + "<modelName>" + xml(model) + "</modelName>\n"
                    + "<modelNumber>" + xml(version) + "</modelNumber>\n"
                    + "<UDN>uuid:" + uuid() + "</UDN>\n"
                    + "</device>\n"
                    + "</root>\n");
        } else if (method.equals("GET") && path.equals("/")) {
            reply(exchange, 200, "text/plain", "model=" + model + "\nversion=" + version
                    + "\nvendor=" + manufacturer + "\n");
        } else if (method.equals("POST") && path.equals("/login")) {
            Map<String, String> form = form(read(exchange.getRequestBody()));
            if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
                reply(exchange, 200, "text/plain", "key_prefix=" + model + "\nkey_suffix= " + version + "\n");
            } else {
                reply(exchange, 403, "text/plain", "");
            }
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** manufacturer model version user password [ssdpPort (1900; -1 = UPnP off) [httpPort (8080)]] */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("arguments: manufacturer model version user password [ssdpPort [httpPort]]");
            System.exit(2);
        }
        int ssdpPort = args.length > 5 ? Integer.parseInt(args[5]) : 1900;
        int httpPort = args.length > 6 ? Integer.parseInt(args[6]) : 8080;
        RouterDevice router = start(args[0], args[1], args[2], args[3], args[4], ssdpPort, httpPort);
        System.out.println(String.format(Locale.ROOT, "Router %s %s %s on 127.0.0.1: SSDP port %d, HTTP port %d;"
                        + " point the app at it with -Dphone.gateway=127.0.0.1 -Dssdp.address=127.0.0.1:%d -Drouter.port=%d",
                router.manufacturer, router.model, router.version, router.ssdpPort(), router.httpPort(),
                router.ssdpPort(), router.httpPort()));
        Thread.currentThread().join();
    }
}
