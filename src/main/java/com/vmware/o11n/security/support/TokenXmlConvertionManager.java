package com.vmware.o11n.security.support;

import ch.dunes.vso.sdk.api.IUserToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads user tokens from XML with the converter registered for the token's class.
 */
public class TokenXmlConvertionManager {

    private Map<Class<? extends IUserToken>, XmlTokenConverter> converters =
            new HashMap<Class<? extends IUserToken>, XmlTokenConverter>();

    public void setConverters(Map<Class<? extends IUserToken>, XmlTokenConverter> converters) {
        this.converters = converters;
    }

    /**
     * @throws IllegalArgumentException when no converter is registered for the class
     */
    public IUserToken read(Class<? extends IUserToken> tokenClass, String xml) {
        XmlTokenConverter converter = converters.get(tokenClass);
        if (converter == null) {
            throw new IllegalArgumentException("No XML converter for " + tokenClass);
        }
        return converter.read(xml);
    }
}
