// Stand-in for the web SSO client library's store of identity provider settings by tenant.
package com.vmware.identity.websso.client;

public interface MetadataSettings {

    IDPConfiguration getIDPConfiguration(String tenant);

    void addIDPConfiguration(IDPConfiguration configuration);
}
