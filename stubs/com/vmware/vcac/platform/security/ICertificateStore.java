// Stand-in for the platform library's certificate store, keyed by alias.
package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface ICertificateStore {

    void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey);

    void importCertificate(String alias, X509Certificate certificate);

    PrivateKey getPrivateKey(String alias);

    List<X509Certificate> getCertificateChain(String alias);

    X509Certificate getCertificate(String alias);

    void deleteCertificate(String alias);
}
