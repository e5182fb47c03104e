/*
 * Stand-in for the two servers the app talks to, run from the project folder as
 * `java -Djdk.net.hosts.file=stubs/hosts stubs/server/StubServer.java` (as root: it listens on port
 * 443, the port the app's URLs imply, at the address stubs/hosts gives them):
 * - the locator web service of LocationRunner.BASE_URL (POST /loc/LocWebService), answered by
 *   LocatorHandler from its own German station and postal-code data;
 * - the app's content server (ConnectionHelper.CONTENT_URL): the files under stubs/server/content,
 *   that is the news feed news.plist, news images and car images.
 * stubs/hosts maps both host names to 127.0.0.1 (the app's JVM reads it via -Djdk.net.hosts.file too).
 * The TLS certificate is self-signed and made with keytool at every start.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Path ROOT = Path.of("stubs", "server");

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName("locator.example");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/loc/LocWebService", new LocatorHandler());
        server.createContext("/", new ContentHandler());
        server.start();
        System.out.println("StubServer listening on " + address.getHostAddress() + ":443");
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keystore = Files.createTempDirectory("stubserver").resolve("stub.p12").toFile();
        char[] password = "stubserver".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=locator.example", "-ext", "SAN=dns:locator.example,dns:content.example",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/** The content server: GET of a file under stubs/server/content; 404 for anything else. */
class ContentHandler implements HttpHandler {
    private static final Path CONTENT = StubServer.ROOT.resolve("content").toAbsolutePath().normalize();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Path file = CONTENT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(CONTENT) || !Files.isRegularFile(file)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String name = file.getFileName().toString();
            StubServer.send(exchange, 200, name.endsWith(".plist") ? "text/xml" : "image/png", Files.readAllBytes(file));
        }
    }
}

/**
 * The locator web service: a POST with a Basic Authorization header (else 401) of the request that
 * R.raw.get_locations makes (Query zip or city, Value, Radius in km), searched in its own data,
 * locator/stations_de.txt. By zip: the stations within the radius of that postal code, final. By
 * city: the same for a city of one postal code; a city of several gives these as candidates, not
 * final. The answer holds Contents of Name/Value: Result, and QueryResult, the escaped XML of the
 * station elements. Text outside ASCII is sent as character references.
 */
class LocatorHandler implements HttpHandler {
    private static final String[] KEYS = {"Name", "Street", "ZipCode", "City", "Phone", "Email",
            "CoordinateLatitude", "CoordinateLongitude"};
    private final java.util.List<String[]> codes = new java.util.ArrayList<>();    // zip, city, district, latitude, longitude
    private final java.util.List<String[]> stations = new java.util.ArrayList<>(); // in the order of KEYS

    LocatorHandler() throws IOException {
        for (String line : Files.readAllLines(StubServer.ROOT.resolve("locator/stations_de.txt"))) {
            String[] fields = line.split("\\|");
            if (!line.startsWith("#")) {
                (fields.length == 5 ? codes : stations).add(fields);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestMethod().equals("POST")) {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            StubServer.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        java.util.List<String[]> found = new java.util.ArrayList<>();
        StringBuilder result = new StringBuilder("<stations>");
        try {
            org.w3c.dom.Element request = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            int column = java.util.List.of("zip", "city").indexOf(text(request, "Query"));
            String value = text(request, "Value");
            double radius = Double.parseDouble(text(request, "Radius"));
            for (String[] code : codes) {
                if (code[column].equalsIgnoreCase(value)) {
                    found.add(code);
                }
            }
            for (String[] code : found) {
                if (found.size() > 1) {
                    result.append("<station>").append(field("ZipCode", code[0]))
                            .append(field("City", code[1] + " (" + code[2] + ")")).append("</station>");
                    continue;
                }
                for (String[] station : stations) {
                    double km = distance(code, station);
                    if (km < radius) {
                        result.append("<station>");
                        for (int i = 0; i < KEYS.length; i++) {
                            result.append(field(KEYS[i], station[i]));
                        }
                        result.append(field("KMDistance", String.format(java.util.Locale.ROOT, "%.1f", km))).append("</station>");
                    }
                }
            }
        } catch (Exception e) { // not the request of get_locations
            StubServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetLocationsResponse>"
                + "<Contents><Name>Result</Name><Value>" + (found.size() > 1 ? "candidates" : "final") + "</Value></Contents>"
                + "<Contents><Name>QueryResult</Name><Value>" + escape(result + "</stations>") + "</Value></Contents>"
                + "</GetLocationsResponse>\n";
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String text(org.w3c.dom.Element request, String name) {
        return request.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static String field(String key, String value) {
        return "<kDicKeyLocation" + key + ">" + escape(value) + "</kDicKeyLocation" + key + ">";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(c -> out.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;"
                : c < 128 ? String.valueOf((char) c) : "&#" + c + ";"));
        return out.toString();
    }

    /** Great-circle distance in km between a postal code and a station (haversine). */
    private static double distance(String[] code, String[] station) {
        double lat1 = Math.toRadians(Double.parseDouble(code[3]));
        double lat2 = Math.toRadians(Double.parseDouble(station[6]));
        double dLon = Math.toRadians(Double.parseDouble(station[7]) - Double.parseDouble(code[4]));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
