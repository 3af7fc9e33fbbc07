package com.vmware.o11n.security.auth.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class AuthenticationProviderManager {

    /**
     * An unauthenticated request to log in with a SAML token given as XML. The credentials are
     * the XML; the input token is the one the caller presented.
     */
    public static class SamlXmlAuthentication extends AbstractAuthenticationToken implements IUserToken {

        private static final long serialVersionUID = 1L;

        private final String tokenXml;
        private final IUserToken inputToken;

        public SamlXmlAuthentication(String tokenXml, IUserToken inputToken) {
            super(null);
            this.tokenXml = tokenXml;
            this.inputToken = inputToken;
        }

        @Override
        public Object getCredentials() {
            return tokenXml;
        }

        @Override
        public Object getPrincipal() {
            return inputToken;
        }

        public IUserToken getInputToken() {
            return inputToken;
        }
    }
}
