// Stand-in for the token library's retriever base: asks the SSO server (the stand-in in
// standin.sso) at the token service URL for the tenant's signing certificate, trusting only the
// given TLS certificate. Gives null when the server cannot be asked or has no such tenant.
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URI;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.sso.SsoServer;

public abstract class AbstractIdpMetadataSettingRetriever implements IdpMetadataSettingRetriever {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIdpMetadataSettingRetriever.class);

    protected IDPConfiguration doGetIdPConfiguration(String tenant, URI stsUri, X509Certificate sslCertificate) {
        try {
            SsoServer server = SsoServer.connect(stsUri.getHost(), stsUri.getPort() < 0 ? 443 : stsUri.getPort(),
                    SsoServer.trusting(sslCertificate));
            server.tenant(tenant);
            return new IDPConfiguration(tenant, server.getCertificate());
        } catch (SsoException e) {
            LOGGER.warn("Cannot read the identity provider settings of tenant {}: {}", tenant, e.getMessage());
            return null;
        }
    }
}
