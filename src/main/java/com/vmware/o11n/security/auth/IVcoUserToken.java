package com.vmware.o11n.security.auth;

import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * A user token that carries the authenticated server user.
 */
public interface IVcoUserToken extends IUserToken {

    VSOUser getVcoUser();

    IVcoUserToken copy();
}
