/*
 * Supplies SSO configuration and token services. A SAML token service adaptor is built from the
 * current SSOSettings and two certificate handles: one serves the solution certificate and key
 * from SSOKeystoreCache, the other serves the TLS certificate the SSO admin URL presents. The SSL
 * certificate, the role map, the cache and the adaptor are each held in a TemporalVariable, and
 * their isExpired overrides force a rebuild when the default tenant or admin URL in ssoSettings
 * changes. The adaptor is also rebuilt when the keystore's solution certificate changes. Role and
 * domain queries use an admin client taken from the cache after the current adaptor is attached to
 * it.
 */
package com.vmware.o11n.security.services;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.UserToken;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.MetadataSettingsImpl;
import com.vmware.o11n.config.IConfigurationContext;
import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.sso.ISSOCache;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SSOConstants;
import com.vmware.o11n.security.sso.SSOSettings;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.o11n.security.sso.admin.SSORolesHelper;
import com.vmware.o11n.security.util.TemporalVariable;
import com.vmware.vcac.authentication.http.idp.AbstractIdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vcac.authentication.http.idp.IdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.platform.rest.client.support.RetriableOperation;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.ICertificateStore;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoConfigurationService implements ISsoConfigurationService {

    /**
     * Used only when the STS URI carries no port. It can be overridden by the system property; a
     * non-numeric value makes class initialization fail with NumberFormatException.
     */
    private static final Integer DEFAULT_SSO_PORT =
            Integer.valueOf(System.getProperty("com.vmware.o11n.sso.default_port", "7444"));

    private static final Logger LOGGER =
            LoggerFactory.getLogger(SsoConfigurationService.class);

    /**
     * Wraps the single SSOCache passed to the constructor; a rebuild clears that cache's contents
     * and returns the same instance.
     */
    private final TemporalVariable<SSOCache> ssoCacheVar;

    private final SSOSettings ssoSettings;

    /**
     * Holds the first certificate the SSO admin URL presents over TLS. A failed fetch is logged
     * and yields null, and that null then reaches the token endpoint and the CA-store alias
     * lookup.
     */
    private TemporalVariable<X509Certificate> sslCerficateVariable =
            new TemporalVariable<X509Certificate>(-1) {

                // Admin URL used for the last fetch; isExpired compares it with the current
                // setting so that a changed URL triggers a refetch.
                private String defaultAdminUrl;

                @Override
                public X509Certificate newValue() {
                    defaultAdminUrl = ssoSettings.getAdminURL();
                    SSLCertificateGetter sslCertificateGetter =
                            new SSLCertificateGetter(defaultAdminUrl);
                    try {
                        Certificate[] certs = sslCertificateGetter.getPeerCertificates();
                        // Only the leaf of the peer chain, at index 0, is kept; an empty array
                        // throws inside the try, is caught, and yields null.
                        return (X509Certificate) certs[0];
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        return null;
                    }
                };

                // Before the first fetch defaultAdminUrl is null, so this reports expired. A
                // changed admin URL also forces expiry; only an unchanged URL defers to the base
                // timeout rule.
                protected boolean isExpired() {
                    if ((defaultAdminUrl != null)
                            && (defaultAdminUrl.equals(ssoSettings.getAdminURL()))) {
                        return super.isExpired();
                    } else {
                        return true;
                    }
                };

            };

    /**
     * Field initializers run in textual order, so this handle is created after
     * sslCerficateVariable; its store reads that variable at each certificate request, not at
     * creation.
     */
    private CertificateHandle sslCertificateHandle = createSsoSslCertificateHandle();

    /**
     * The timeout is ISSOCache.AUTO_REFRESH_ROLES_TIME_MILLIS, 600000 ms. This isEmpty override
     * does not call the parent's, so defaultTenant and host are first recorded by isExpired. Both
     * a null map and an empty map count as empty.
     */
    private TemporalVariable<Map<String, List<String>>> roles =
            new SsoSettingsTemporalVariable<Map<String, List<String>>>(ISSOCache.AUTO_REFRESH_ROLES_TIME_MILLIS) {
                @Override
                public boolean isEmpty() {
                    return t == null || t.isEmpty();
                }

                @Override
                public Map<String, List<String>> newValue() {
                    try {
                        // Lists every role through the cached admin client. Any exception is
                        // rethrown as a RuntimeException with the original as its cause.
                        return SSORolesHelper.listAllRoles(getAdminClient());
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            };;

    /**
     * Attaches the current token adaptor to the cache before asking for the default tenant's admin
     * client, so the client matches the current settings and solution certificate. If ssoCacheVar
     * is rebuilt, all of the cache's contents are cleared first.
     */
    private AdminClient getAdminClient() {
        SSOCache ssoCache = this.ssoCacheVar.get();
        ssoCache.setTokenServiceAdaptor(getTokenServiceAdaptor());
        return ssoCache.getAdminClient(ssoSettings.getDefaultTenant());
    }

    /**
     * Created during field initialization, after sslCertificateHandle.
     */
    private CertificateHandle solutionCertificateHandle = createVcoSolutionCertificateHandle();

    /**
     * The alias argument is ignored. Certificate and key come from the SSOKeystoreCache singleton
     * at each call, so a replaced keystore entry is seen without rebuilding the handle. Imports
     * and deletes have no effect, and no chain is returned.
     */
    private CertificateHandle createVcoSolutionCertificateHandle() {
        return new CertificateHandle(new ICertificateStore() {

            @Override
            public void importCertificate(String alias, X509Certificate certificate,
                    PrivateKey privateKey) {
                // TODO do nothing operation
            }

            @Override
            public void importCertificate(String alias, X509Certificate certificate) {
                // TODO do nothing operation
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return SSOKeystoreCache.getInstance().getSSOKey();
            }

            @Override
            public List<X509Certificate> getCertificateChain(String alias) {
                return null;
            }

            @Override
            public X509Certificate getCertificate(String alias) {
                return SSOKeystoreCache.getInstance().getSSOCertificate();
            }

            @Override
            public void deleteCertificate(String alias) {}

        }, "vco-solution-certificate");
    }

    /**
     * Serves only the certificate, taken from sslCerficateVariable, so a read may refetch the
     * server's TLS certificate once that variable has expired. Key and chain are null, and writes
     * have no effect.
     */
    private CertificateHandle createSsoSslCertificateHandle() {
        return new CertificateHandle(new ICertificateStore() {

            @Override
            public void importCertificate(String alias, X509Certificate certificate,
                    PrivateKey privateKey) {
                // TODO do nothing operation
            }

            @Override
            public void importCertificate(String alias, X509Certificate certificate) {
                // TODO do nothing operation
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return null;
            }

            @Override
            public List<X509Certificate> getCertificateChain(String alias) {
                return null;
            }

            @Override
            public X509Certificate getCertificate(String cert) {
                return sslCerficateVariable.get();
            }

            @Override
            public void deleteCertificate(String alias) {}

        }, "sso-ssl-certificate");
    }

    /**
     * Base for cached values tied to the default tenant and the SSO admin URL. It remembers the
     * values it has seen and reports expiry when either differs from ssoSettings.
     */
    private abstract class SsoSettingsTemporalVariable<T> extends TemporalVariable<T> {

        protected String defaultTenant;
        protected String host;

        public SsoSettingsTemporalVariable(long timeout) {
            super(timeout);
        }

        /**
         * Seeds tenant and host on the first emptiness check, so later isExpired calls compare
         * against the settings in force when the value was first needed.
         */
        @Override
        public boolean isEmpty() {
            if (defaultTenant == null) {
                defaultTenant = ssoSettings.getDefaultTenant();
            }
            if (host == null) {
                host = ssoSettings.getAdminURL();
            }
            return super.isEmpty();
        }

        /**
         * Updates only the field that differed before reporting expiry. Example: if the tenant
         * changes from A to B and the admin URL also changes, this call stores B and returns true
         * without re-reading host. After the rebuild, the next check finds the host mismatch,
         * stores the new URL and returns true again, which causes a second rebuild.
         */
        protected boolean isExpired() {
            if ((defaultTenant != null) && (defaultTenant.equals(ssoSettings.getDefaultTenant()))) {
                if ((host != null) && (host.equals(ssoSettings.getAdminURL()))) {
                    return super.isExpired();
                } else {
                    host = ssoSettings.getAdminURL();
                    return true;
                }
            } else {
                defaultTenant = ssoSettings.getDefaultTenant();
                return true;
            }
        };
    }

    /**
     * Rebuilt when the tenant or admin URL changes, or when the keystore's solution certificate no
     * longer equals the one the adaptor was built with.
     */
    private TemporalVariable<SsoTokenServiceAdaptor> tokenServiceAdaptorVar =
            new SsoSettingsTemporalVariable<SsoTokenServiceAdaptor>(-1) {

                // Certificate read when the adaptor was built; isExpired compares it with the
                // keystore's current one.
                private Certificate solutionCertificate;

                @Override
                public SsoTokenServiceAdaptor newValue() {
                    try {
                        // Recorded before building so that isExpired can notice a replaced
                        // certificate. A URISyntaxException raised while building is logged, and a
                        // null adaptor is returned.
                        solutionCertificate = solutionCertificateHandle.getCertificate();
                        return tokenServiceAdaptor(ssoSettings, solutionCertificateHandle,
                                sslCertificateHandle);
                    } catch (URISyntaxException e) {
                        LOGGER.error(e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                protected boolean isExpired() {
                    if (super.isExpired()) {
                        return true;
                    }

                    // A fresh handle reads SSOKeystoreCache's current certificate. A null recorded
                    // certificate always counts as expired, so a keystore without a certificate
                    // leads to a rebuild on every check.
                    CertificateHandle solutionCertificateHandle =
                            createVcoSolutionCertificateHandle();
                    if (solutionCertificate != null
                            && solutionCertificate
                                    .equals(solutionCertificateHandle.getCertificate())) {
                        return false;
                    }
                    return true;
                }
            };

    /**
     * Returns the cached adaptor, rebuilt by tokenServiceAdaptorVar when settings or the solution
     * certificate changed; the result is null after a URI error during the build.
     */
    @Override
    public SsoTokenServiceAdaptor getTokenServiceAdaptor() {
        return tokenServiceAdaptorVar.get();
    }

    /**
     * Wires the SAML service with IdP metadata read from the STS URI, the solution certificate
     * handle, the configured token lifetime in days, and configuration data that exposes the same
     * handle.
     */
    private SamlTokenService samlTokenService(
            SSOSettings ssoSettings,
            CertificateHandle solutionUserCertificateHandle,
            CertificateHandle ssoCertificateHandle)
            throws URISyntaxException {

        SamlTokenService service = new SamlTokenService(
                metadataSettingManager(ssoSettings, ssoCertificateHandle));

        service.setSolutionUserCertificateHandle(solutionUserCertificateHandle);
        service.setTokenLifetime(ssoSettings.getTokenLifeTimeInDays());
        service.setConfigurationData(configurationData(solutionUserCertificateHandle));

        return service;
    }

    /**
     * A malformed STS URI at this step is wrapped unchecked, but the later parse in
     * metadataSettingRetriever throws URISyntaxException. Example: a URI with no explicit port
     * gives getPort() of -1, so DEFAULT_SSO_PORT (7444 unless overridden) is used; an explicit
     * :443 is kept. The endpoint takes the SSO TLS certificate, which is null if the fetch failed.
     */
    private SsoTokenServiceAdaptor tokenServiceAdaptor(SSOSettings ssoSettings,
            CertificateHandle solutionUserCertificateHandle,
            CertificateHandle ssoCertificateHandle)
            throws URISyntaxException {
        URI ssoURI;
        try {
            ssoURI = ssoSettings.getSTSURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        int port = ssoURI.getPort();
        if (port <= 0) {
            port = DEFAULT_SSO_PORT;
        }
        SamlTokenService.SsoEndpoint ssoEndPoint =
                new SamlTokenService.SsoEndpoint(ssoURI.getHost(), port, ssoCertificateHandle.getCertificate());

        return new SsoTokenServiceAdaptor(
                ssoSettings.getSSOSolutionPrincipal(),
                samlTokenService(ssoSettings,
                        solutionUserCertificateHandle, ssoCertificateHandle),
                ssoEndPoint);
    }

    private IdPMetadataSettingManager metadataSettingManager(SSOSettings ssoSettings,
            CertificateHandle ssoCertificateHandle) throws URISyntaxException {
        return new IdPMetadataSettingManager(
                metadataSettings(),
                metadataSettingRetriever(ssoSettings, ssoCertificateHandle)) {

            @Override
            public IDPConfiguration getOrCreateIdPConfigurationIfNeeded(String tenant) {
                return super.getOrCreateIdPConfigurationIfNeeded(tenant);
            }

        };
    }

    /**
     * Backs ConfigurationData with empty Properties and overrides only the accessor for the
     * solution certificate handle.
     */
    private ConfigurationData configurationData(CertificateHandle solutionUserCertificateHandle) {

        return new ConfigurationData(new Properties()) {
            @Override
            public CertificateHandle getSolutionUserCertificateHanlde() {
                return solutionUserCertificateHandle;
            }
        };
    }

    /**
     * The STS URI is parsed once, when the retriever is built. The SSO certificate is read on each
     * lookup, so every IdP configuration fetch uses whatever sslCerficateVariable holds at that
     * moment.
     */
    private IdpMetadataSettingRetriever metadataSettingRetriever(
            final SSOSettings ssoSettings, final CertificateHandle ssoCertificateHandle)
            throws URISyntaxException {
        final URI uri = ssoSettings.getSTSURI();
        return new AbstractIdpMetadataSettingRetriever() {
            @Override
            public IDPConfiguration getIdPConfiguration(String tenant) {
                return doGetIdPConfiguration(tenant, uri, ssoCertificateHandle.getCertificate());
            }
        };
    }

    private MetadataSettings metadataSettings() {
        return new MetadataSettingsImpl();
    }

    /**
     * Field initializers run before this body, but the anonymous variables read ssoSettings only
     * on first use, by which time it is assigned. Each cache rebuild clears every cache entry and
     * hands back the same instance.
     */
    public SsoConfigurationService(SSOCache ssoCache, SSOSettings ssoSettings) {

        this.ssoCacheVar = new SsoSettingsTemporalVariable<SSOCache>(-1) {
            @Override
            public SSOCache newValue() {
                ssoCache.invalidateAllCaches();
                return ssoCache;
            }
        };

        this.ssoSettings = ssoSettings;
    }

    @Override
    public String getSSOSolutionPrincipal() {
        return ssoCacheVar.get().getSSOSolutionPrincipal();
    }

    @Override
    public String getVCOAdministratorDomain() {
        return ssoSettings.getVCOAdministratorDomain();
    }

    @Override
    public String getVCOAdministratorGroup() {
        return ssoSettings.getVCOAdministratorGroup();
    }

    /**
     * An empty or null filter returns the cached full role map; a non-empty filter queries the
     * server on every call. A ServiceException is logged, and a null result becomes a new empty
     * map, so callers never get null.
     */
    @Override
    public Map<String, List<String>> getSSORoles(String filter) {
        Map<String, List<String>> result = null;
        try {
            if (StringUtils.isEmpty(filter)) {
                result = roles.get();
            } else {
                result = SSORolesHelper.searchRoles(getAdminClient(), filter);
            }
        } catch (ServiceException e) {
            LOGGER.error("" + e.getMessage(), e);
        }
        if (result == null) {
            return new HashMap<String, List<String>>();
        }
        return result;
    }

    /**
     * throwException decides whether a failure is rethrown unchecked or only logged, in which case
     * an immutable empty list is returned.
     */
    public List<String> getSsoDomains(boolean throwException) {
        try {
            return SSORolesHelper.getDomains(getAdminClient());
        } catch (Exception e) {
            LOGGER.error("" + e.getMessage(), e);
            if (throwException) {
                throw new RuntimeException(e.getMessage(), e);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Same error handling as getSsoDomains, except that a handled failure or a null result becomes
     * a new, mutable empty HashMap.
     */
    public Map<String, List<String>> getSSORolesByDomain(String domain, String filter,
            boolean throwException) {
        Map<String, List<String>> result = null;
        try {
            result = SSORolesHelper.searchRolesInDomain(getAdminClient(), domain, filter);
        } catch (Exception e) {
            LOGGER.error("" + e.getMessage(), e);
            if (throwException) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        if (result == null) {
            return new HashMap<String, List<String>>();
        }
        return result;
    }

    @Override
    public String getSSOSolutionPrincipalUPNFormatted() {
        return ssoCacheVar.get().getSSOSolutionPrincipalUPNFormatted();
    }

    /**
     * Only ServiceException is turned into false; other runtime failures, such as one from
     * obtaining the admin client, propagate.
     */
    @Override
    public boolean isRoleValid(String group, String domain) {
        try {
            return SSORolesHelper.isRoleValidInDomain(getAdminClient(), group, domain);
        } catch (ServiceException e) {
            LOGGER.error(
                    "Exception while checking group: " + group + " from domain: " + domain, e);
        }
        return false;
    }

    @Override
    public boolean isConfigurationValid(IConfigurationContext configContext) {
        return SSORolesHelper.isSSOConfigurationValid(configContext);
    }

    @Override
    public boolean alwaysRequireActAsVcoToken() {
        return ssoSettings.alwaysRequireActAsVcoToken();
    }

    @Override
    public List<IVcoAdministratorGroup> getAdministratorGroups() {
        return ssoSettings.getAdministratorGroups();
    }

    /**
     * Requires the SSO TLS certificate to have an alias in the JSSE CA certificates store. A blank
     * alias throws an SSLPeerUnverifiedException, wrapped in a RuntimeException and carrying the
     * admin URL. Only after that check is a solution token acquired for the default tenant.
     * Success returns true; failures throw rather than return false.
     */
    @Override
    public boolean canCreateSolutionAuthenticationToken() {
        String sslSSOCertificateAlias = null;
        try {
            sslSSOCertificateAlias = JSSECACertsCache.getInstance().getCertificateAlias(
                    sslCertificateHandle.getCertificate());
        } catch (KeyStoreException e) {
            LOGGER.error("Error veryfying SSO's ssl certificate.", e);
            throw new RuntimeException(e);
        }
        if (StringUtils.isBlank(sslSSOCertificateAlias)) {
            throw new RuntimeException(new SSLPeerUnverifiedException(ssoSettings.getAdminURL()));
        }
        getTokenServiceAdaptor().acquireSolutionToken(ssoSettings.getDefaultTenant());
        return true;
    }

    @Override
    public void waitForSolutionAuthenticationToken(final String tenant) {
        // Each failed attempt is logged and rethrown so that the retry loop sees it. The wait in
        // seconds and the retry limit come from the system properties register.in.sso.wait.sec and
        // register.in.sso.max.retries, each defaulting to 5.
        RetriableOperation<Void> retryToRegister = new RetriableOperation<Void>(
                new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        try {
                            getTokenServiceAdaptor().acquireSolutionToken(tenant);
                            return null;
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                            throw e;
                        }
                    }

                });
        retryToRegister.setRetriableExceptionHandler(new RetriableOperation.RetriableExceptionHandler() {

            @SuppressWarnings("rawtypes")
            @Override
            public boolean shouldContinueOnException(Exception ex) {
                if (ex instanceof IllegalStateException) {
                    StackTraceElement firstElement = ex
                            .getStackTrace()[0];
                    if (firstElement.getClassName().equals(
                            IdPMetadataSettingManager.class.getCanonicalName())) {
                        return false;
                    }
                }
                return true;
            }

        }).waitInSecondsFor(Integer.valueOf(System
                .getProperty(
                        "register.in.sso.wait.sec", "5")))
                .retryForMaxNumberOfTimes(Integer.valueOf(System
                        .getProperty(
                                "register.in.sso.max.retries", "5")))
                .call();
    }

    @Override
    public void waitForSolutionAuthenticationToken() {
        waitForSolutionAuthenticationToken(ssoSettings.getDefaultTenant());
    }

    /**
     * Returns false only when no act-as token is issued. A token whose groups match no
     * administrator group on both name and domain throws NotAuthorizedException, and so does an
     * empty administrator list. Example: token group Admins in domain corp matches an
     * administrator group named Admins in domain corp.
     */
    @Override
    public boolean validateUserLogin(String username, String password) throws Exception {

        SamlToken token = getTokenServiceAdaptor().acquireActAsToken(ssoSettings.getDefaultTenant(),
                new UserToken(username, password));
        if (token == null) {
            return false;
        }

        List<IVcoAdministratorGroup> groups = ssoSettings.getAdministratorGroups();
        List<PrincipalId> tokenGroups = token.getGroupList();
        for (IVcoAdministratorGroup group : groups) {
            for (PrincipalId id : tokenGroups) {
                if (id.getName().equals(group.getName())
                        && id.getDomain().equals(group.getDomain())) {
                    return true;
                }
            }
        }
        throw new NotAuthorizedException();
    }

    @Override
    public String getSTSURL() {
        return ssoSettings.getSTSURL();
    }

    /**
     * Wraps a found group in a view with an empty tenant; name and domain are read from the
     * group's id on each call. A ServiceException is logged with the configured group name and
     * domain, and null is returned, as when no group is found.
     */
    @Override
    public IVcoAdministratorGroup retrieveGroupFromSSOServer(IConfigurationContext context) {
        try {
            final Group group = SSORolesHelper.getRoleInDomain(context);
            if (group == null) {
                return null;
            }
            return new IVcoAdministratorGroup() {

                @Override
                public String getTenant() {
                    return "";
                }

                @Override
                public String getName() {
                    return group.getId().getName();
                }

                @Override
                public String getDomain() {
                    return group.getId().getDomain();
                }

            };
        } catch (ServiceException e) {
            LOGGER.error(
                    "Exception while retrieving group: " + context.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME)
                            + " from domain: " + context.get(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN), e);
        }
        return null;
    }

    @Override
    public String getSystemTenant() {
        return ssoSettings.getSystemTenant();
    }

}
