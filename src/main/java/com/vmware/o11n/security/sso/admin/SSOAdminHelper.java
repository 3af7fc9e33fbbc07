package com.vmware.o11n.security.sso.admin;

import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Builds admin clients for the server's solution user.
 */
public final class SSOAdminHelper {

    private SSOAdminHelper() {}

    /**
     * An admin client factory for the admin URI, trusting the server when its certificate is in
     * the JSSE trust store. SSO failures come out as RuntimeException.
     */
    public static AdminClientFactory initAdminClientFacotry(URI adminUri) {
        VmomiClientConfiguration.SslConfiguration config = new VmomiClientConfiguration.SslConfiguration(
                new JSSECacertsThumbprintVerifier());
        VmomiClientConfiguration clientConfiguration = new VmomiClientConfiguration.Builder(adminUri,
                VmomiClientConfiguration.Version.Version2).setSslConfiguration(config).createConfig();
        try {
            return VmomiClientFactory.createAdminClientFactory(clientConfiguration);
        } catch (SsoException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * An admin client that authenticates with the holder-of-key token and the solution key.
     */
    public static AdminClient initAdminClient(AdminClientFactory factory, SamlToken token) throws ServiceException {
        return factory.createAdminClient(new ClientConfiguration(new ClientConfiguration.AuthenticationData(token,
                SSOKeystoreCache.getInstance().getSSOKey())));
    }

    /**
     * A one-hour token for the solution user, acquired by its certificate.
     */
    public static SamlToken acquireTokenForVcoSolution(SecurityTokenService tokenService) throws SsoException {
        return tokenService.acquireTokenByCertificate(
                new TokenSpec.Builder(TimeUnit.HOURS.toSeconds(1)).createTokenSpec());
    }
}
