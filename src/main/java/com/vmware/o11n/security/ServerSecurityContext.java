/*
 * Wraps one user token, fixed at construction, that SecurityContextHolder keeps per thread for the
 * request being served.
 */
package com.vmware.o11n.security;

import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * The user a request runs for.
 */
public class ServerSecurityContext {

    private final IVcoUserToken userToken;

    public ServerSecurityContext(IVcoUserToken userToken) {
        this.userToken = userToken;
    }

    public IVcoUserToken getUserToken() {
        return userToken;
    }
}
