package com.vmware.o11n.security.sso.admin;

import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * Accepts a server whose certificate is in the JSSE trust store.
 */
public class JSSECacertsThumbprintVerifier implements VmomiClientConfiguration.ThumbprintVerifier {

    /**
     * @param thumbprint SHA-1 of the certificate as hex pairs joined by ':', in either case
     */
    @Override
    public boolean verify(String thumbprint) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            HexFormat hex = HexFormat.ofDelimiter(":").withUpperCase();
            for (X509Certificate certificate : JSSECACertsCache.getInstance().getCertificates()) {
                if (hex.formatHex(sha1.digest(certificate.getEncoded())).equalsIgnoreCase(thumbprint)) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return false;
    }
}
