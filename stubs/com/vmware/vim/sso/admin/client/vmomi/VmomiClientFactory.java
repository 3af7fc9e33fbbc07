// Stand-in for the SSO admin library's factory entry point: connects to the admin URL at once,
// refusing a server whose certificate thumbprint the configured verifier does not accept.
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.MessageDigest;

public class VmomiClientFactory {

    public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration configuration) throws SsoException {
        return new AdminClientFactory(configuration.adminUri, certificate -> {
            try {
                StringBuilder thumbprint = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
                    thumbprint.append(thumbprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
                return configuration.sslConfiguration.verifier.verify(thumbprint.toString());
            } catch (Exception e) {
                return false;
            }
        });
    }
}
