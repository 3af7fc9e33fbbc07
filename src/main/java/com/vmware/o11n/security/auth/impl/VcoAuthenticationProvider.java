package com.vmware.o11n.security.auth.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

import org.springframework.security.authentication.AuthenticationProvider;

public interface VcoAuthenticationProvider extends AuthenticationProvider {

    /**
     * An authentication for the given token that is delegated to the server's solution user.
     */
    IVcoUserToken authenticateDelegatedForVco(IUserToken authentication);
}
