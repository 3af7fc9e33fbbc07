// Stand-in for the SSO client library's token service settings: where the service is, which
// server certificates are trusted, which certificates sign valid tokens, and the holder-of-key.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class SecurityTokenServiceConfig {

    final ConnectionConfig connection;
    final X509Certificate[] signingCertificates;
    final HolderOfKeyConfig holderOfKey;

    public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] signingCertificates,
            ExecutorService executor) {
        this(connection, signingCertificates, executor, null);
    }

    public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] signingCertificates,
            ExecutorService executor, HolderOfKeyConfig holderOfKey) {
        this.connection = connection;
        this.signingCertificates = signingCertificates;
        this.holderOfKey = holderOfKey;
    }

    public static class ConnectionConfig {

        final URL url;
        final X509Certificate[] trustedCertificates;

        public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String sslThumbprint) {
            this.url = url;
            this.trustedCertificates = trustedCertificates;
        }
    }

    public static class HolderOfKeyConfig {

        final PrivateKey privateKey;
        final X509Certificate certificate;

        /**
         * The provider is ignored in this stub, and the holder-of-key proof is signed through the
         * default JCA provider lookup, whereas the library takes the provider to sign with.
         */
        public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Provider provider) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }
}
