// Stand-in for the SSO admin library's client factory: bound to an admin URL whose last path
// segment names the tenant; each call reaches the stand-in SSO server (standin.sso) anew.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

import standin.sso.SsoServer;

public class AdminClientFactory {

    private final URI adminUri;
    private final Predicate<X509Certificate> trust;

    public AdminClientFactory(URI adminUri, Predicate<X509Certificate> trust) throws SsoException {
        this.adminUri = adminUri;
        this.trust = trust;
        server();
    }

    private SsoServer server() throws SsoException {
        return SsoServer.connect(adminUri.getHost(), adminUri.getPort(), trust);
    }

    private String tenant() {
        String path = adminUri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public AdminClient createAdminClient(ClientConfiguration configuration) throws ServiceException {
        try {
            ClientConfiguration.AuthenticationData data = configuration.getAuthenticationData();
            return new AdminClient(server().login(tenant(), data.getToken(), data.getPrivateKey()));
        } catch (SsoException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /** The certificates with which the SSO server signs its tokens. */
    public X509Certificate[] getSigningCertificates() throws ServiceException {
        try {
            return new X509Certificate[] {server().getCertificate()};
        } catch (SsoException e) {
            throw new ServiceException(e.getMessage());
        }
    }
}
