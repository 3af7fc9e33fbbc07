package com.vmware.o11n.security.session;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.ISamlToken;

import java.util.List;

/**
 * Handed in by the host: the server's store of delegated tokens.
 */
public interface ManagedTokenRegistry {

    /**
     * The tokens of the given type whose delegate expires between afterDate and beforeDate.
     */
    List<DelegatableUserToken<ISamlToken>> findTokensExpiringBefore(long beforeDate, long afterDate, String type);

    void update(DelegatableUserToken<ISamlToken> token);
}
