/*
 * Fetches the SSO server's token signing certificates through an admin client factory, such as the
 * one SSOAdminHelper builds.
 */
package com.vmware.o11n.security.sso.admin;

import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

public final class SSORootCertificates {

    private SSORootCertificates() {}

    /**
     * The certificates the SSO server signs its tokens with.
     */
    public static X509Certificate[] getRootCertificates(AdminClientFactory adminClientFactory)
            throws SsoException, URISyntaxException, ServiceException {
        // Returns the factory's result unchanged; its SSO, URI and service failures reach the
        // caller as declared.
        return adminClientFactory.getSigningCertificates();
    }
}
