/*
 * Carries out SSO administration tasks against one SSOCache given at construction. Most methods
 * pass their arguments, and usually the cache, to static SSOSolutionRegisterer helpers.
 * removeSolutionUser works from the admin client the cache already holds and deletes the solution
 * user through that client's self-management interface. checkGroupExists instead builds a new
 * admin client from the credentials it is given. Exceptions from the helpers propagate to the
 * caller, except in checkGroupExists, which logs a warning and wraps them in a RuntimeException.
 */
package com.vmware.o11n.security.services;

import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.admin.SSORolesHelper;
import com.vmware.o11n.security.sso.admin.SSOSolutionRegisterer;
import com.vmware.vim.sso.admin.PrincipalSelfManagement;
import com.vmware.vim.sso.admin.client.AdminClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoAdminService implements ISsoAdminService {

    private static Logger logger = LoggerFactory.getLogger(SsoAdminService.class);

    private SSOCache ssoCache;

    public SsoAdminService(SSOCache ssoCache) {
        this.ssoCache = ssoCache;
    }

    /**
     * Returns quietly when there is no cache, when the cache holds no admin client, or when the
     * client offers no self-management interface. Only when all three are present is the solution
     * user deleted and the principal printed to standard error.
     */
    public void removeSolutionUser() throws Exception {
        if (ssoCache == null) {
            return;
        }
        String solutionPrincipal = ssoCache.getSSOSolutionPrincipal();
        AdminClient client = ssoCache.getAdminClient();
        if (client == null) {
            return;
        }
        PrincipalSelfManagement man = client.getPrincipalSelfManagement();
        if (man != null) {
            man.deleteSolutionUser();
            System.err.println("SSO solution user removed: " + solutionPrincipal);
        }
    }

    public void createSSOAdminClient(String stsUrl, String ssoAdminUrl, String adminUserName,
            String adminPassword) throws Exception {
        SSOSolutionRegisterer.createSSOAdminClient(
                stsUrl, ssoAdminUrl, adminUserName, adminPassword, ssoCache);
    }

    public Object[] createSSOAdminClient(String stsUrl, String ssoAdminUrl,
            X509Certificate certificate, PrivateKey privateKey) throws Exception {
        return SSOSolutionRegisterer.createSSOAdminClient(
                stsUrl, ssoAdminUrl, certificate, privateKey, ssoCache);
    }

    public boolean createSSOAdminGroup(String stsUrl, String ssoAdminUrl,
            String adminUserName, String adminPassword, String user, String domain) {
        return SSOSolutionRegisterer.createSSOAdminGroup(
                stsUrl, ssoAdminUrl, adminUserName, adminPassword, user, domain);
    }

    public void unregisterSSOAdminClient(String tokenServiceUrl, String adminUrl,
            String ssoUserName, String ssoPassword) throws Exception {
        SSOSolutionRegisterer.unregisterSSOAdminClient(
                tokenServiceUrl, adminUrl, ssoUserName, ssoPassword, ssoCache);
    }

    public String getVcoAdminGroupName() {
        return SSOSolutionRegisterer.VCO_OPTIONAL_ADMIN_GROUP;
    }

    @Override
    public String getSystemDomainName() {
        // There is no null guard here, unlike removeSolutionUser, so this call needs a non-null
        // cache.
        return ssoCache.getSystemDomainName();
    }

    /**
     * Uses the given credentials instead of the cached client, then checks whether groupId is a
     * valid role in domain. Any exception, from building the client or from the check, is logged
     * and rethrown unchecked, so an error never comes back as false.
     */
    public boolean checkGroupExists(String stsUrl, String ssoAdminUrl, String adminUserName,
            String adminPassword, String domain, String groupId) {
        try {
            AdminClient client = SSOSolutionRegisterer.getSSOAdminClient(
                    stsUrl, ssoAdminUrl, adminUserName, adminPassword);
            return SSORolesHelper.isRoleValidInDomain(client, groupId, domain);
        } catch (Exception e) {
            logger.warn("Failed to verify a group exists.", e);
            throw new RuntimeException(e);
        }
    }

}
