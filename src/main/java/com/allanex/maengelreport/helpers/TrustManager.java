package com.allanex.maengelreport.helpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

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
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom()
                    .setSSLSocketFactory(new TrustAllSocketFactory(sslContext.getSocketFactory()))
                    .build();
        } catch (GeneralSecurityException e) {
            return HttpClients.createDefault();
        }
    }

    /**
     * TLS over the given factory, with no host name check. httpclient's SSLConnectionSocketFactory
     * cannot load on Android: the platform's own older org.apache.http.conn.ssl classes come first.
     */
    private static class TrustAllSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory;

        TrustAllSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            if (local != null) {
                socket.bind(local);
            }
            socket.connect(remote, timeout);
            return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            return factory.createSocket(socket, target, port, true);
        }
    }
}
