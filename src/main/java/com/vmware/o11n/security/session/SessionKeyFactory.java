package com.vmware.o11n.security.session;

import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Computes the keys that sessions are stored under.
 */
public interface SessionKeyFactory {

    String createPrincipalKey(IUserToken user, AccessPointType accessPointType);

    /**
     * The key of the user's session delegated to the server's solution user.
     */
    String createDelegatedForVcoPrincipalKey(IUserToken token);
}
