package com.vmware.o11n.security.auth;

/**
 * Names an authentication provider and the URL it authenticates against.
 */
public class AuthenticationProviderConfiguration {

    private final String name;
    private final String url;

    public AuthenticationProviderConfiguration(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
