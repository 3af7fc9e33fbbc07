package com.vmware.o11n.security.support;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Reads a user token from its XML form.
 */
public interface XmlTokenConverter {

    IUserToken read(String xml);
}
