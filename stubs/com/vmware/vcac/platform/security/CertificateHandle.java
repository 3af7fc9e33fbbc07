// Stand-in for the platform library's handle on one entry of a certificate store.
package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateHandle {

    private final ICertificateStore store;
    private final String alias;

    public CertificateHandle(ICertificateStore store, String alias) {
        this.store = store;
        this.alias = alias;
    }

    public X509Certificate getCertificate() {
        return store.getCertificate(alias);
    }

    public PrivateKey getPrivateKey() {
        return store.getPrivateKey(alias);
    }
}
