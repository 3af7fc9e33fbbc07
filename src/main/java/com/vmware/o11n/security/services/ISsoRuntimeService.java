/*
 * Declares the SSO side of request handling: turning user tokens, SAML XML or headers into Spring
 * authentications, checking token expiry, wrapping servlet requests and building an SSO-backed
 * LDAP factory.
 */
package com.vmware.o11n.security.services;

import ch.dunes.login.DelegateSamlToken;
import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Bridges SSO SAML tokens to Spring Security authentications.
 */
public interface ISsoRuntimeService {

    boolean canAuthenticateWithToken(IUserToken userToken);

    Authentication createAuthenticationObjectFromToken(IUserToken userToken);

    boolean hasExpired(ISamlToken token);

    ISamlToken getTokenFromVcoUserToken(IUserToken vcoUserToken);

    ILdapFactory createSsoLdapFactory();

    DelegateSamlToken extractDelegateToken(String samlTokenXml, Authentication existingAuth);

    /**
     * Returns an AbstractAuthenticationToken, the same base as SamlXmlAuthentication, which keeps
     * SAML XML as its credentials.
     */
    AbstractAuthenticationToken extractToken(String[] headers);

    HttpServletRequestWrapper wrapRequest(HttpServletRequest req);

    String getFaultMessage(Throwable t);
}
