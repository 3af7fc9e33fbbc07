package com.vmware.o11n.security.support;

import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Map;

/**
 * Holds the converters that read user tokens from XML, one for each token class.
 */
public class TokenXmlConvertionManager {

    private Map<Class<? extends IUserToken>, XmlTokenConverter> converters;

    public void setConverters(Map<Class<? extends IUserToken>, XmlTokenConverter> converters) {
        this.converters = converters;
    }
}
