// Stand-in for the token library's extractor: reads token XML and accepts it only when it is
// signed with the tenant's signing certificate and has not expired.
package com.vmware.vcac.authentication.http;

import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

public class SamlTokenExtractor {

    private final IdPMetadataSettingManager metadataSettingManager;

    public SamlTokenExtractor(IdPMetadataSettingManager metadataSettingManager) {
        this.metadataSettingManager = metadataSettingManager;
    }

    public SamlToken extractSamlToken(String xml, String tenant) {
        try {
            SamlToken token = SamlToken.parse(xml,
                    metadataSettingManager.getOrCreateIdPConfigurationIfNeeded(tenant).getSigningCertificate());
            if (token.getExpirationTime().getTime() <= System.currentTimeMillis()) {
                throw new SsoException("The token of " + token.getSubject() + " has expired");
            }
            return token;
        } catch (SsoException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
    }
}
