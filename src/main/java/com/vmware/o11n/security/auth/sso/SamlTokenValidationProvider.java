package com.vmware.o11n.security.auth.sso;

import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;

/**
 * Validates SAML tokens through the token service adaptor.
 */
public class SamlTokenValidationProvider {

    private final SsoTokenServiceAdaptor tokenService;

    public SamlTokenValidationProvider(SsoTokenServiceAdaptor tokenService) {
        this.tokenService = tokenService;
    }
}
