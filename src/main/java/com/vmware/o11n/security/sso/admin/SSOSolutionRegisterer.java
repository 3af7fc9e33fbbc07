/*
 * Registers this application as an SSO solution user and manages related principals through an SSO
 * admin client. Admin clients come from two getSSOAdminClient variants. Both build a VMOMI admin
 * client factory checked by JSSECacertsThumbprintVerifier, fetch root certificates through that
 * factory to configure an STS, acquire a one-hour SAML token and wrap it in a client
 * configuration. One variant authenticates by user name and password, the other by certificate and
 * private key. The create, group and unregister entry points first obtain such a client and then
 * use principal discovery, principal management and role management. The solution principal name
 * comes from the supplied SSOCache, and the solution certificate from SSOKeystoreCache.
 */
package com.vmware.o11n.security.sso.admin;

import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.RoleManagement;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; callers never instantiate this class.
 */
public class SSOSolutionRegisterer {

    private static final Logger log = LoggerFactory.getLogger(SSOSolutionRegisterer.class);

    /**
     * Name of the optional local SSO group for vRealize Orchestrator administrators.
     */
    public static final String VCO_OPTIONAL_ADMIN_GROUP = "VCOAdministrators";

    /**
     * Create the vCO solution user
     *
     * @param adminClient
     * @param ssoCache
     * @throws ServiceException
     */
    public static void createVcoSolutionUser(AdminClient adminClient, SSOCache ssoCache)
            throws ServiceException {

        // The solution user is registered with the certificate from SSOKeystoreCache, whichever
        // credentials authenticated the admin client.
        SolutionDetails details = new SolutionDetails(SSOKeystoreCache.getInstance()
                .getSSOCertificate(), "vRealize Orchestrator");

        String principal = ssoCache.getSSOSolutionPrincipal();
        SolutionUser solutionUser = adminClient.getPrincipalDiscovery().findSolutionUser(principal);
        // When the principal already exists nothing is changed, so its certificate and roles are
        // left as they are.
        if (solutionUser == null) {
            PrincipalId principalId = adminClient.getPrincipalManagement().createLocalSolutionUser(principal, details);
            // A new solution user gets the RegularUser role and then the ActAsUser WS-Trust role,
            // in that order.
            adminClient.getRoleManagement().setRole(principalId, RoleManagement.Role.RegularUser);
            boolean granted = adminClient.getRoleManagement()
                    .grantWSTrustRole(principalId, RoleManagement.WSTrustRole.ActAsUser);

            // The user and its RegularUser role already exist when this exception is thrown; they
            // are not rolled back.
            if (!granted) {
                throw new RuntimeException(
                        "Current user doesn't have rights to assign ActAs rights to solution.");
            }
        }
    }

    /**
     * Create admin client using name and password for vCO solution user.
     *
     * @param ssoClientUrl
     * @param ssoAdminUrl
     * @param adminUserName
     * @param adminPassword
     * @param ssoCache
     * @throws URISyntaxException
     * @throws MalformedURLException
     * @throws SsoException
     * @throws ServiceException
     */
    public static void createSSOAdminClient(String ssoClientUrl, String ssoAdminUrl,
            String adminUserName, String adminPassword, SSOCache ssoCache)
                    throws URISyntaxException, MalformedURLException, SsoException,
                    ServiceException {

        AdminClient adminClient =
                getSSOAdminClient(ssoClientUrl, ssoAdminUrl, adminUserName, adminPassword);

        createVcoSolutionUser(adminClient, ssoCache);
    }

    /**
     * Create admin client using certificate and private key for vCO solution user.
     *
     * @param ssoClientUrl
     * @param ssoAdminUrl
     * @param certificate
     * @param privateKey
     * @param ssoCache
     * @return
     * @throws URISyntaxException
     * @throws MalformedURLException
     * @throws SsoException
     * @throws ServiceException
     */
    public static Object[] createSSOAdminClient(String ssoClientUrl, String ssoAdminUrl,
            X509Certificate certificate, PrivateKey privateKey, SSOCache ssoCache)
                    throws URISyntaxException, MalformedURLException, SsoException,
                    ServiceException {

        // Authenticates with the supplied certificate and key, while the returned array carries
        // the keystore's certificate and key.
        AdminClient adminClient =
                getSSOAdminClient(ssoClientUrl, ssoAdminUrl, certificate, privateKey);

        createVcoSolutionUser(adminClient, ssoCache);

        SSOKeystoreCache ssoStore = SSOKeystoreCache.getInstance();
        String solutionUser = ssoCache.getSSOSolutionPrincipal();
        // Callers depend on this order: index 0 is the keystore certificate, 1 the keystore
        // private key, 2 the solution principal name.
        return new Object[] {ssoStore.getSSOCertificate(), ssoStore.getSSOKey(), solutionUser };
    }

    /**
     * Add {@code user} from {@code domain} to the optional local VCO administrators group,
     * creating the group if it does not exist yet.
     *
     * @param ssoClientUrl
     * @param ssoAdminUrl
     * @param adminUserName
     * @param adminPassword
     * @param user
     * @param domain
     * @return
     */
    public static boolean createSSOAdminGroup(String ssoClientUrl, String ssoAdminUrl,
            String adminUserName, String adminPassword, String user, String domain) {
        // Any exception is logged and reported as false, as is an unknown user; true means the
        // user was added to the group.
        try {
            AdminClient adminClient =
                    getSSOAdminClient(ssoClientUrl, ssoAdminUrl, adminUserName, adminPassword);

            PrincipalDiscovery discovery = adminClient.getPrincipalDiscovery();
            PrincipalId myUser = new PrincipalId(user, domain);
            // Returning here, before the group lookup, means the group is never created for a user
            // who does not exist.
            if (discovery.findPersonUser(myUser) == null) {
                return false;
            }

            // only local domain
            String systemDomainName = adminClient.getIdentitySourceManagement().getSystemDomainName();
            // The group is always looked up in the system domain, whatever domain the user belongs
            // to.
            PrincipalId myGroup = new PrincipalId(VCO_OPTIONAL_ADMIN_GROUP, systemDomainName);
            // The group is created only when absent; the user is added in both cases.
            if (discovery.findGroup(myGroup) == null) {
                GroupDetails groupDetails =
                        new GroupDetails("VMware vRealize Orchestrator Administrators");
                adminClient.getPrincipalManagement().createLocalGroup(VCO_OPTIONAL_ADMIN_GROUP,
                        groupDetails);
            }

            adminClient.getPrincipalManagement().addUsersToLocalGroup(
                    new PrincipalId[] {myUser }, VCO_OPTIONAL_ADMIN_GROUP);
            return true;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Exceptions from building the client or deleting the principal propagate to the caller.
     */
    public static void unregisterSSOAdminClient(String ssoClientUrl, String ssoAdminUrl,
            String adminUserName, String adminPassword, SSOCache ssoCache)
                    throws URISyntaxException, MalformedURLException, SsoException,
                    ServiceException {

        AdminClient adminClient =
                getSSOAdminClient(ssoClientUrl, ssoAdminUrl, adminUserName, adminPassword);

        adminClient.getPrincipalManagement().deleteLocalPrincipal(
                ssoCache.getSSOSolutionPrincipal());
    }

    /**
     * Create an admin client authenticated with the given user name and password.
     *
     * @param ssoClientUrl
     * @param ssoAdminUrl
     * @param adminUserName
     * @param adminPassword
     * @return
     * @throws URISyntaxException
     * @throws MalformedURLException
     * @throws SsoException
     * @throws ServiceException
     */
    public static AdminClient getSSOAdminClient(String ssoClientUrl, String ssoAdminUrl,
            String adminUserName, String adminPassword) throws URISyntaxException,
            MalformedURLException, SsoException, ServiceException {

        // Malformed URL strings throw URISyntaxException here, before any network call.
        URI adminUri = new URI(ssoAdminUrl);
        URI clientUri = new URI(ssoClientUrl);

        VmomiClientConfiguration.SslConfiguration config = new VmomiClientConfiguration.SslConfiguration(
                new JSSECacertsThumbprintVerifier());

        VmomiClientConfiguration clientConfiguration =
                new VmomiClientConfiguration.Builder(adminUri,
                        VmomiClientConfiguration.Version.Version2).setSslConfiguration(config).createConfig();

        final AdminClientFactory adminClientFactory =
                VmomiClientFactory.createAdminClientFactory(clientConfiguration);

        // Root certificates are fetched through the admin factory before any token exists, and
        // become the STS's trusted certificates.
        X509Certificate[] x509Certificates =
                SSORootCertificates.getRootCertificates(adminClientFactory);

        final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(clientUri.toURL(),
                        JSSECACertsCache.getInstance().getCertificates(), null);

        // The executor serves only this token request; the finally block shuts it down whether
        // acquisition succeeds or throws.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final SecurityTokenServiceConfig tokenServiceConfig = new SecurityTokenServiceConfig(
                connectionConfig,
                x509Certificates,
                executor);

        final SecurityTokenService tokenService =
                DefaultSecurityTokenServiceFactory.getSecurityTokenService(tokenServiceConfig);

        final SamlToken token;
        try {
            token = tokenService.acquireToken(adminUserName, adminPassword, createTokenSpec());
        } finally {
            executor.shutdown();
        }

        // Only the token is passed here, whereas the certificate variant also supplies the private
        // key.
        ClientConfiguration.AuthenticationData data = new ClientConfiguration.AuthenticationData(token);
        final ClientConfiguration configuration = new ClientConfiguration(data);
        return adminClientFactory.createAdminClient(configuration);
    }

    private static AdminClient getSSOAdminClient(String ssoClientUrl, String ssoAdminUrl,
            X509Certificate certificate, PrivateKey privateKey) throws URISyntaxException,
            MalformedURLException, SsoException, ServiceException {

        URI adminUri = new URI(ssoAdminUrl);
        URI clientUri = new URI(ssoClientUrl);

        VmomiClientConfiguration.SslConfiguration config = new VmomiClientConfiguration.SslConfiguration(
                new JSSECacertsThumbprintVerifier());

        VmomiClientConfiguration clientConfiguration =
                new VmomiClientConfiguration.Builder(adminUri,
                        VmomiClientConfiguration.Version.Version2).setSslConfiguration(config).createConfig();

        final AdminClientFactory adminClientFactory =
                VmomiClientFactory.createAdminClientFactory(clientConfiguration);

        X509Certificate[] x509Certificates =
                SSORootCertificates.getRootCertificates(adminClientFactory);

        final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(clientUri.toURL(),
                        JSSECACertsCache.getInstance().getCertificates(), null);

        // Holder-of-key settings use the caller's key and certificate, not the keystore's.
        final SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig =
                new SecurityTokenServiceConfig.HolderOfKeyConfig(privateKey, certificate, null);

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final SecurityTokenServiceConfig tokenServiceConfig =
                new SecurityTokenServiceConfig(
                        connectionConfig,
                        x509Certificates,
                        executor,
                        holderOfKeyConfig);

        final SecurityTokenService tokenService =
                DefaultSecurityTokenServiceFactory.getSecurityTokenService(tokenServiceConfig);
        // first acquire a token
        final SamlToken token;
        try {
            // Acquires the token by certificate, using the holder-of-key settings instead of a
            // user name and password.
            token = tokenService.acquireTokenByCertificate(createTokenSpec());
        } finally {
            executor.shutdown();
        }

        // create the authentication data
        final com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData data =
                new com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData(token,
                        privateKey);

        // create the client configuration
        final com.vmware.vim.sso.admin.client.ClientConfiguration configuration =
                        new com.vmware.vim.sso.admin.client.ClientConfiguration(data);

        // finally create the admin client
        return adminClientFactory.createAdminClient(configuration);
    }

    /**
     * Requests a token lifetime of one hour, converted to 3600 seconds.
     */
    private static TokenSpec createTokenSpec() {
        return new TokenSpec.Builder(
                        TimeUnit.HOURS.toSeconds(1)).
                        createTokenSpec();
    }
}
