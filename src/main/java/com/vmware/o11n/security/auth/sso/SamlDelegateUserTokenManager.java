/*
 * Holds the SSO cache, tenant lookup, token service and XML token extractor used to manage the
 * delegate tokens of SAML user tokens.
 */
package com.vmware.o11n.security.auth.sso;

import com.vmware.o11n.security.ISsoTokenServiceAdaptor;
import com.vmware.o11n.security.auth.IDelegateUserTokenManager;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;

/**
 * Manages the delegate tokens of SAML user tokens.
 */
public class SamlDelegateUserTokenManager implements IDelegateUserTokenManager {

    /**
     * All collaborators are final, so switching any of them needs a new manager.
     */
    private final SSOCache ssoCache;
    /**
     * TenantResolver takes a token's tenant from the text after its issuer's last '/'.
     */
    private final TenantResolver tenantResolver;
    private final ISsoTokenServiceAdaptor tokenService;
    private final SamlTokenExtractor samlTokenExtractor;

    public SamlDelegateUserTokenManager(SSOCache ssoCache, TenantResolver tenantResolver,
            ISsoTokenServiceAdaptor tokenService, SamlTokenExtractor samlTokenExtractor) {
        this.ssoCache = ssoCache;
        this.tenantResolver = tenantResolver;
        this.tokenService = tokenService;
        this.samlTokenExtractor = samlTokenExtractor;
    }
}
