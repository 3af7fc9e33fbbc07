package com.vmware.o11n.security.services;

/**
 * An SSO group whose members get administrator rights in vCO.
 */
public interface IVcoAdministratorGroup {

    String getName();

    String getDomain();

    String getTenant();
}
