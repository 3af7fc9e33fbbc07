package com.vmware.o11n.security.auth.ldap;

import ch.dunes.util.UserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.impl.AbstractVcoUserAuthenticationToken;

/**
 * An authentication by user name and password.
 */
public class VcoUserAuthenticationToken extends AbstractVcoUserAuthenticationToken {

    private static final long serialVersionUID = 1L;

    public VcoUserAuthenticationToken(UserToken token) {
        super(token, null);
    }

    /**
     * A new authentication over the same token and server user, authenticated as this one is.
     */
    @Override
    public IVcoUserToken copy() {
        VcoUserAuthenticationToken copy = new VcoUserAuthenticationToken((UserToken) getToken());
        copy.setVSOUser(getVcoUser());
        copy.setAuthenticated(isAuthenticated());
        return copy;
    }
}
