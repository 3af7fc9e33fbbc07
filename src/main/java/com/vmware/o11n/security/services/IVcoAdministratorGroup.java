package com.vmware.o11n.security.services;

/**
 * An SSO group whose members get administrator rights in the server.
 */
public interface IVcoAdministratorGroup {

    String getName();

    String getDomain();

    String getTenant();
}
