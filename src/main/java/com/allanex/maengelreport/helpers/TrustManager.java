/*
 * Builds Apache HttpClient instances whose TLS connections come from a hand-written socket factory
 * over an SSLContext created with TrustAllStrategy. ConnectionHelper calls getNewHttpClient for
 * every download, so each request gets a fresh client and context. The factory opens a plain
 * socket and connects it, then layers TLS over it and completes the handshake before returning.
 */
package com.allanex.maengelreport.helpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Builds HTTP clients for the app's servers, which present self-signed certificates.
 */
public class TrustManager {

    public static HttpClient getNewHttpClient() {
        try {
            // loadTrustMaterial with a null key store and TrustAllStrategy accepts whatever
            // certificate chain the server presents, which lets the servers' self-signed
            // certificates pass.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom()
                    .setSSLSocketFactory(socketFactory(sslContext))
                    .build();
        } catch (GeneralSecurityException e) {
            // httpclient's default client cannot stand in: it needs SSLConnectionSocketFactory.
            throw new IllegalStateException("No TLS context", e);
        }
    }

    /**
     * TLS sockets straight from the SSL context, host name unchecked: httpclient's
     * SSLConnectionSocketFactory does not load next to the platform's older org.apache.http.conn.ssl classes.
     */
    private static LayeredConnectionSocketFactory socketFactory(final SSLContext sslContext) {
        return new LayeredConnectionSocketFactory() {
            public Socket createSocket(HttpContext context) {
                // Returns an unconnected socket; the client then connects it through
                // connectSocket, with the resolved address and its timeout.
                return new Socket();
            }

            public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                    InetSocketAddress local, HttpContext context) throws IOException {
                socket.connect(remote, timeout);
                // Layers TLS over the connected plain socket before the client writes anything to
                // it.
                return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
            }

            public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
                // autoClose set to true makes closing the TLS socket also close the plain socket
                // beneath it.
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, target, port, true);
                // Handshaking here makes certificate or protocol failures surface as an
                // IOException from the connect step rather than on the first write.
                ssl.startHandshake();
                return ssl;
            }
        };
    }
}
