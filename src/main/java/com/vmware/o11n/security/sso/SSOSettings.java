package com.vmware.o11n.security.sso;

import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;

import com.vmware.o11n.security.services.ILookupService;
import com.vmware.o11n.security.services.IVcoAdministratorGroup;
import com.vmware.o11n.security.util.KeystoreHelper;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hold the sts and admin urls. And we also access to the certificate used to
 * authorization of the communication.
 * 
 */
public class SSOSettings {

    protected static final Logger log = LoggerFactory
            .getLogger(SSOSettings.class);

    private static final String SYSTEM_TENANT = System.getProperty(
            "com.vmware.o11n.sso.system_tenant", "vsphere.local"); //$NON-NLS-1$ //$NON-NLS-2$
    private Properties pr = new Properties();
    private long lastFileModification;

    private final boolean alwaysRequireActAsVcoToken = Boolean
            .valueOf(System.getProperty(
                    SSOConstants.COM_VMWARE_O11N_SSO_REQUIRE_ALWAYS_ACT_AS_VCO_TOKEN
                    , "true")); //$NON-NLS-1$

    @Autowired(required = false)
    private ILookupService lookupService;

    private List<IVcoAdministratorGroup> groups;

    private synchronized boolean loadIfNecessary() {

        boolean loadIt = false;

        File fsso = new File(VSOPathConstants.getSSOPropertyFileName());

        if (lastFileModification == 0) {
            loadIt = true;

        } else {
            loadIt = lastFileModification != fsso.lastModified();
        }

        if (loadIt) {
            try (FileInputStream in = new FileInputStream(fsso)) {
                Properties loaded = new Properties();
                loaded.load(in);
                pr = loaded;
                groups = null;
            } catch (IOException e) {
                log.warn("Cannot access the property file " //$NON-NLS-1$
                        + VSOPathConstants.getSSOPropertyFileName()
                        + " reason: " //$NON-NLS-1$
                        + e.getClass() + "-" + e.getMessage()); //$NON-NLS-1$
            }

            lastFileModification = fsso.lastModified();

        }

        return loadIt;
    }

    public SSOSettings() {
        loadIfNecessary();
    }

    /**
     * set the service registry client
     * 
     * @param lookupService
     */
    public void setLookupService(ILookupService lookupService) {
        this.lookupService = lookupService;
    }

    /**
     * Returns the STSURL for SSO settings
     * 
     * @return
     */
    public String getSTSURL() {
        if (lookupService != null) {
            return lookupService.getSSOServiceEndPoint().getSTSURL();
        }
        loadIfNecessary();
        return pr.getProperty(SSOConstants.COM_VMWARE_O11N_SSO_STS_URL);
    }

    /**
     * Returns the STSURI for SSO settings
     * 
     * @return
     * @throws URISyntaxException
     */
    public URI getSTSURI() throws URISyntaxException {
        return new URI(getSTSURL());
    }

    public String getAdminURL(String tenant) {
        if (lookupService != null) {
            return lookupService.getSSOServiceEndPoint().getAdminURL(tenant);
        }
        loadIfNecessary();
        String ssoHost = pr.getProperty(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_URL);
        if (StringUtil.hasText(ssoHost)) {
            return WebssoUrlConstants.buildAdminSsoURL(ssoHost, tenant).toString();
        }
        return null;
    }

    public String getAdminURL() {
        return getAdminURL(getDefaultTenant());
    }

    public URI getAdminURI() throws URISyntaxException {
        return new URI(getAdminURL());
    }

    /**
     * Returns the domain of the vCenter to which the vCO server is joined.
     * 
     * @return
     */
    public String getVCOAdministratorDomain() {
        loadIfNecessary();
        return pr.getProperty(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN);

    }

    /**
     * Returns the name of the group to which all the administrators are joined
     * (configured at vCenter).
     * 
     * @return
     */
    public String getVCOAdministratorGroup() {
        loadIfNecessary();
        return pr.getProperty(SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME);
    }

    /**
     * Return the lifetime of the token in seconds. The default value is 90
     * days.
     * 
     * @return
     */
    public long getTokenLifetimeInSeconds() {
        loadIfNecessary();
        long tokenLT = TimeUnit.DAYS.toSeconds(90);
        String tokenLifeTime = pr
                .getProperty(SSOConstants.COM_VMWARE_O11N_SSO_TOKEN_LIFETIME);
        if (null != tokenLifeTime) {
            try {
                tokenLT = Long.parseLong(tokenLifeTime);
            } catch (NumberFormatException e) {
                log.warn(
                        "Can't parse value for com.vmware.o11n.sso.token.lifetime,default one will be used", //$NON-NLS-1$
                        e);
            }
        }
        return tokenLT;
    }

    /**
     * Get the token live time in days.
     * 
     * @return
     */
    public long getTokenLifeTimeInDays() {
        long days = TimeUnit.SECONDS.toDays(getTokenLifetimeInSeconds());
        return (days > 0) ? days : 1;
    }

    /**
     * Get the number of allowed delegation hops that a
     * {@link com.vmware.vim.sso.client.SamlToken} can have.
     * 
     * @return
     */
    public int getTokenDelegateCount() {
        loadIfNecessary();
        int delegationCount = 5;
        String delCount = pr
                .getProperty(SSOConstants.COM_VMWARE_O11N_SSO_TOKEN_RENEW_COUNT);
        if (null != delCount) {
            try {
                delegationCount = Integer.parseInt(delCount);
            } catch (NumberFormatException e) {
                log.warn(
                        "Can't parse value for com.vmware.o11n.sso.token.renew.count,default one will be used", //$NON-NLS-1$
                        e);
            }
        }
        return delegationCount;
    }
    
    public int getClockTolerance() {
        loadIfNecessary();
        int clockTolerance = 300;
        String clockToleranceString = pr
                .getProperty(SSOConstants.COM_VMWARE_O11N_SSO_CLOCK_TOLERANCE_SEC);
        if (null != clockToleranceString) {
            try {
                clockTolerance = Integer.parseInt(clockToleranceString);
            } catch (NumberFormatException e) {
                log.warn(
                        "Can't parse value for com.vmware.o11n.sso.clock.tolerance.sec,default one will be used", //$NON-NLS-1$
                        e);
            }
        }
        return clockTolerance;
    }

    /**
     * Always obtain a new act-as token for vCO admin, wether vCO admin is
     * already logged-in with an identical SAML token. This is used to have a
     * valid delegable SAML token for vCO admin.
     * 
     * The default value is: true
     * 
     * @return
     */
    public boolean alwaysRequireActAsVcoToken() {
        return alwaysRequireActAsVcoToken;
    }

    /**
     * Get the name of the default tenant used by the SSO server
     * 
     * @return the name of tenant or vsphere.local
     */
    public String getDefaultTenant() {
        return getDefaultTenant(true);
    }

    public String getSystemTenant() {
        return SYSTEM_TENANT;
    }

    private String getDefaultTenant(boolean checkIfLoadNecessary) {
        if (checkIfLoadNecessary) {
            loadIfNecessary();
        }
        return pr.getProperty(SSOConstants.COM_VMWARE_O11N_SSO_DEFAULT_TENANT,
                getSystemTenant());
    }

    /**
     * Get groups to which are associated all administrators. They will be
     * granted with administrator rights in vCO.
     * 
     */
    public List<IVcoAdministratorGroup> getAdministratorGroups() {
        if (loadIfNecessary() || groups == null) {
            groups = new ArrayList<IVcoAdministratorGroup>();
            int index = 0;
            String keyAdminGroup = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME;
            String keyDomain = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN;
            String keyTenant = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_TENANT;
            while (pr.containsKey(keyAdminGroup)) {
                groups.add(new AdministratorGroup(pr.getProperty(keyAdminGroup),
                        pr.getProperty(keyDomain), pr.getProperty(keyTenant,
                                getDefaultTenant(false))));
                index++;
                keyAdminGroup = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME + '.'
                        + index;
                keyDomain = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN + '.'
                        + index;
                keyTenant = SSOConstants.COM_VMWARE_O11N_SSO_ADMIN_GROUP_TENANT + '.'
                        + index;
            }
        }
        return Collections.unmodifiableList(groups);
    }

    /**
     * Get the principal id of SSO server.
     * 
     * @return
     */
    public String getSSOSolutionPrincipal() {
        X509Certificate cert = com.vmware.o11n.security.SSOKeystoreCache.getInstance()
                .getSSOCertificate();
        return KeystoreHelper.getFromSubjectDN(cert, "CN"); //$NON-NLS-1$
    }

}
