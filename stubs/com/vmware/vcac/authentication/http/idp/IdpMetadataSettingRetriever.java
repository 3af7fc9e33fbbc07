// Stand-in for the token library's source of a tenant's identity provider settings.
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;

public interface IdpMetadataSettingRetriever {

    IDPConfiguration getIdPConfiguration(String tenant);
}
