package com.allanex.maengelreport.helpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Builds HTTP clients for the app's servers, which present self-signed certificates. The TLS
 * sockets come from the trust-all context directly: httpclient's SSLConnectionSocketFactory cannot
 * be loaded next to the older org.apache.http.conn.ssl classes of the platform.
 */
public class TrustManager {

    public static HttpClient getNewHttpClient() {
        try {
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.INSTANCE)
                            .register("https", new TrustAllSocketFactory(sslContext.getSocketFactory())).build()))
                    .build();
        } catch (GeneralSecurityException e) {
            return HttpClients.createDefault();
        }
    }

    /** TLS sockets that accept any certificate and host name. */
    private static class TrustAllSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory;

        TrustAllSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            Socket connected = socket != null ? socket : createSocket(context);
            if (local != null) {
                connected.bind(local);
            }
            connected.connect(remote, timeout);
            return connected;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            return factory.createSocket(socket, target, port, true);
        }
    }
}
