// Stand-in for the web SSO client library's in-memory store of identity provider settings.
package com.vmware.identity.websso.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataSettingsImpl implements MetadataSettings {

    private final Map<String, IDPConfiguration> configurations = new ConcurrentHashMap<String, IDPConfiguration>();

    public IDPConfiguration getIDPConfiguration(String tenant) {
        return configurations.get(tenant);
    }

    public void addIDPConfiguration(IDPConfiguration configuration) {
        configurations.put(configuration.getTenant(), configuration);
    }
}
