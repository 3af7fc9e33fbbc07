// Stand-in for the token library's manager of identity provider settings: asks the retriever
// once per tenant and keeps the answer in the metadata settings.
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;

public class IdPMetadataSettingManager {

    private final MetadataSettings metadataSettings;
    private final IdpMetadataSettingRetriever retriever;

    public IdPMetadataSettingManager(MetadataSettings metadataSettings, IdpMetadataSettingRetriever retriever) {
        this.metadataSettings = metadataSettings;
        this.retriever = retriever;
    }

    /** Throws IllegalStateException from this frame when no settings can be had for the tenant. */
    public IDPConfiguration getOrCreateIdPConfigurationIfNeeded(String tenant) {
        IDPConfiguration configuration = metadataSettings.getIDPConfiguration(tenant);
        if (configuration == null) {
            configuration = retriever.getIdPConfiguration(tenant);
            if (configuration == null) {
                throw new IllegalStateException("No identity provider configuration for tenant " + tenant);
            }
            metadataSettings.addIDPConfiguration(configuration);
        }
        return configuration;
    }
}
