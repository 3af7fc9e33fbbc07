package com.vmware.o11n.security.util;

import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class KeystoreHelper {

    private KeystoreHelper() {}

    /**
     * The value of the attribute (e.g. "CN") in the certificate's subject DN, or null when the DN
     * has no such attribute.
     */
    public static String getFromSubjectDN(X509Certificate cert, String attribute) {
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(attribute)) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return null;
    }
}
