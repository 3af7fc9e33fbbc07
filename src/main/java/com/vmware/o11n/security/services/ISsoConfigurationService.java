/*
 * Gathers what the server needs from SSO configuration: administrator group and domain settings,
 * role and domain lookups, checks of configuration and logins, and waiting for the solution token
 * per tenant or overall.
 */
package com.vmware.o11n.security.services;

import com.vmware.o11n.config.IConfigurationContext;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;

import java.util.List;
import java.util.Map;

/**
 * SSO settings, roles and solution token acquisition.
 */
public interface ISsoConfigurationService {

    /**
     * Gives the adaptor type that SamlTokenValidationProvider takes in its constructor.
     */
    SsoTokenServiceAdaptor getTokenServiceAdaptor();

    String getSSOSolutionPrincipal();

    String getVCOAdministratorDomain();

    String getVCOAdministratorGroup();

    Map<String, List<String>> getSSORoles(String filter);

    List<String> getSsoDomains(boolean throwException);

    Map<String, List<String>> getSSORolesByDomain(String domain, String filter, boolean throwException);

    String getSSOSolutionPrincipalUPNFormatted();

    boolean isRoleValid(String group, String domain);

    boolean isConfigurationValid(IConfigurationContext configContext);

    boolean alwaysRequireActAsVcoToken();

    /**
     * Each entry names its group, domain and tenant through IVcoAdministratorGroup.
     */
    List<IVcoAdministratorGroup> getAdministratorGroups();

    boolean canCreateSolutionAuthenticationToken();

    void waitForSolutionAuthenticationToken(String tenant);

    void waitForSolutionAuthenticationToken();

    /**
     * Declared to throw Exception, so callers must handle failures apart from a false result.
     */
    boolean validateUserLogin(String username, String password) throws Exception;

    String getSTSURL();

    IVcoAdministratorGroup retrieveGroupFromSSOServer(IConfigurationContext context);

    String getSystemTenant();
}
