// Stand-in for the SSO client library's token service factory. The client reaches the stand-in
// SSO server (standin.sso) at the host and port of the service URL, whose last path segment names
// the tenant, and accepts only tokens signed by one of the configured signing certificates.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URL;

import standin.sso.SsoServer;

public class DefaultSecurityTokenServiceFactory {

    public static SecurityTokenService getSecurityTokenService(final SecurityTokenServiceConfig config) {
        final URL url = config.connection.url;
        final String path = url.getPath();
        final String tenant = path.substring(path.lastIndexOf('/') + 1);
        return new SecurityTokenService() {

            private SsoServer server() throws SsoException {
                return SsoServer.connect(url.getHost(), url.getPort(),
                        SsoServer.trusting(config.connection.trustedCertificates));
            }

            public SamlToken acquireToken(String user, String password, TokenSpec spec) throws SsoException {
                return SamlToken.parse(server().issueToken(tenant, user, password, spec.lifetimeSec),
                        config.signingCertificates);
            }

            public SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException {
                SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.holderOfKey;
                return SamlToken.parse(server().issueSolutionToken(tenant, hok.certificate,
                        SsoServer.prove(hok.privateKey, tenant), spec.lifetimeSec), config.signingCertificates);
            }
        };
    }
}
