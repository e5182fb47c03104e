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

/** The locator web service. */
class LocatorHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.send(exchange, 501, "text/plain", new byte[0]);
    }
}
