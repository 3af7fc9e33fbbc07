package com.vmware.o11n.security;

import ch.dunes.vso.sdk.api.ISamlToken;

public interface ISsoTokenServiceAdaptor {

    /**
     * An act-as token for the given token's subject, delegated to the solution user.
     */
    ISamlToken acquireActAsToken(ISamlToken token);
}
