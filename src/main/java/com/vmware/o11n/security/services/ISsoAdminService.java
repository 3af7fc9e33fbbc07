package com.vmware.o11n.security.services;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * SSO administration: the server's solution user and the administrator group.
 */
public interface ISsoAdminService {

    void removeSolutionUser() throws Exception;

    void createSSOAdminClient(String stsUrl, String ssoAdminUrl, String adminUserName, String adminPassword)
            throws Exception;

    /**
     * @return the solution certificate, its private key and the solution principal name
     */
    Object[] createSSOAdminClient(String stsUrl, String ssoAdminUrl, X509Certificate certificate,
            PrivateKey privateKey) throws Exception;

    boolean createSSOAdminGroup(String stsUrl, String ssoAdminUrl, String adminUserName, String adminPassword,
            String user, String domain);

    void unregisterSSOAdminClient(String tokenServiceUrl, String adminUrl, String ssoUserName, String ssoPassword)
            throws Exception;

    String getVcoAdminGroupName();

    String getSystemDomainName();

    boolean checkGroupExists(String stsUrl, String ssoAdminUrl, String adminUserName, String adminPassword,
            String domain, String groupId);
}
