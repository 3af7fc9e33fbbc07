// Stand-in for the SSO admin library's connection settings: the admin URL and the verifier that
// decides whether the server's certificate thumbprint is trusted.
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;

public class VmomiClientConfiguration {

    public enum Version {
        Version2
    }

    /** Decides on the SHA-1 thumbprint of the server's certificate, as upper-case hex pairs joined by ':'. */
    public interface ThumbprintVerifier {
        boolean verify(String thumbprint);
    }

    final URI adminUri;
    final SslConfiguration sslConfiguration;

    private VmomiClientConfiguration(URI adminUri, SslConfiguration sslConfiguration) {
        this.adminUri = adminUri;
        this.sslConfiguration = sslConfiguration;
    }

    public static class SslConfiguration {

        final ThumbprintVerifier verifier;

        public SslConfiguration(ThumbprintVerifier verifier) {
            this.verifier = verifier;
        }
    }

    public static class Builder {

        private final URI adminUri;
        private SslConfiguration sslConfiguration;

        public Builder(URI adminUri, Version version) {
            this.adminUri = adminUri;
        }

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public VmomiClientConfiguration createConfig() {
            return new VmomiClientConfiguration(adminUri, sslConfiguration);
        }
    }
}
