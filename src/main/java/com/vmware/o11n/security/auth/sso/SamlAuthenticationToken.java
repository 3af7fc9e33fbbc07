package com.vmware.o11n.security.auth.sso;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.impl.AbstractVcoUserAuthenticationToken;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication by SAML token.
 */
public class SamlAuthenticationToken extends AbstractVcoUserAuthenticationToken {

    private static final long serialVersionUID = 1L;

    /**
     * An unauthenticated request to log in with the token.
     */
    public SamlAuthenticationToken(SamlTokenWrapper token) {
        super(token, null);
    }

    /**
     * An authenticated token with the given authorities.
     */
    public SamlAuthenticationToken(SamlTokenWrapper token, Collection<? extends GrantedAuthority> authorities) {
        super(token, authorities);
        setAuthenticated(true);
    }

    /**
     * A new authentication over the same token, authorities and server user, authenticated as this
     * one is.
     */
    @Override
    public IVcoUserToken copy() {
        SamlAuthenticationToken copy = new SamlAuthenticationToken((SamlTokenWrapper) getToken(), getAuthorities());
        copy.setAuthenticated(isAuthenticated());
        copy.setVSOUser(getVcoUser());
        return copy;
    }
}
