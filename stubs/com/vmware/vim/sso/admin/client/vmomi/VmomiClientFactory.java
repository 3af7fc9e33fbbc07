// Stand-in for the SSO admin library's factory entry point: connects to the admin URL at once,
// refusing a server whose certificate thumbprint the configured verifier does not accept.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.MessageDigest;
import java.util.HexFormat;

public class VmomiClientFactory {

    public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration configuration) throws SsoException {
        return new AdminClientFactory(configuration.adminUri, certificate -> {
            try {
                return configuration.sslConfiguration.verifier.verify(HexFormat.ofDelimiter(":").withUpperCase()
                        .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
