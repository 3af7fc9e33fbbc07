// Stand-in for the web SSO client library's identity provider settings of a tenant: the
// certificate that signs the tenant's tokens.
package com.vmware.identity.websso.client;

import java.security.cert.X509Certificate;

public class IDPConfiguration {

    private final String tenant;
    private final X509Certificate signingCertificate;

    public IDPConfiguration(String tenant, X509Certificate signingCertificate) {
        this.tenant = tenant;
        this.signingCertificate = signingCertificate;
    }

    public String getTenant() {
        return tenant;
    }

    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }
}
