/*
 * Starts the stub HTTPS server in a separate JVM for tests and waits until locator.example accepts
 * connections on port 443. The child JVM resolves host names from stubs/hosts. reachable returns
 * false until this JVM resolves the name and the port accepts a connection.
 */
package com.allanex.maengelreport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;

/** Starts stubs/server/StubServer.java once for the test run, unless it is running already. */
public final class TestServer {

    /**
     * Synchronized, so tests that call this in parallel do not start two servers.
     */
    public static synchronized void ensureRunning() throws Exception {
        if (reachable()) {
            return;
        }
        final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "stubs/server/StubServer.java").inheritIO().start();
        // The child is destroyed when the test JVM exits, so the server does not outlive the run
        // that started it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls for at most 300 tries with 100 ms pauses, at least 30 s in all, and stops early if
        // the child process exits.
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            if (reachable()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("StubServer did not start");
    }

    private static boolean reachable() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName("locator.example"), 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
