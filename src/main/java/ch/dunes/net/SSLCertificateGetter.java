package ch.dunes.net;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Reads the certificate chain that a TLS server presents, without validating it. Used to learn
 * a server's certificate before it is trusted.
 */
public class SSLCertificateGetter {

    private static final int DEFAULT_PORT = 443;
    private static final int TIMEOUT_MS = 10000;

    private final String url;

    public SSLCertificateGetter(String url) {
        this.url = url;
    }

    /**
     * Makes a TLS handshake with the host and port of the URL (443 when it names no port) and
     * returns the peer's chain, server certificate first.
     */
    public Certificate[] getPeerCertificates() throws Exception {
        URI uri = new URI(url);
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("No host in URL: " + url);
        }
        int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new TrustAllManager() }, null);

        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            plain.setSoTimeout(TIMEOUT_MS);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
                socket.startHandshake();
                return socket.getSession().getPeerCertificates();
            }
        }
    }

    /**
     * Accepts every chain. The extended form keeps the JSSE from adding checks of its own.
     */
    private static class TrustAllManager extends X509ExtendedTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
