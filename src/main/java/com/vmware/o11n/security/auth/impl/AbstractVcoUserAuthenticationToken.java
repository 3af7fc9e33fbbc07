/*
 * Base of the password and SAML authentications: the presented token is fixed at construction and
 * serves as credentials, while the server user is attached afterwards through setVSOUser.
 */
package com.vmware.o11n.security.auth.impl;

import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A Spring authentication over a user token. Its principal is the server user once set, the token
 * until then; its credentials are the token.
 */
public abstract class AbstractVcoUserAuthenticationToken extends AbstractAuthenticationToken implements IVcoUserToken {

    private static final long serialVersionUID = 1L;

    private final IUserToken token;
    private VSOUser vsoUser;

    protected AbstractVcoUserAuthenticationToken(IUserToken token, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.token = token;
    }

    public IUserToken getToken() {
        return token;
    }

    public void setVSOUser(VSOUser vsoUser) {
        this.vsoUser = vsoUser;
    }

    @Override
    public VSOUser getVcoUser() {
        return vsoUser;
    }

    @Override
    public Object getPrincipal() {
        // Until a server user is set, the token stands in as principal, so the principal is null
        // only when the token is.
        return vsoUser != null ? vsoUser : token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
