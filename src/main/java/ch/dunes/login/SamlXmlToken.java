package ch.dunes.login;

import ch.dunes.vso.sdk.api.ISamlToken;

/**
 * A SAML token kept as its XML, with the tenant, principal and session key it was stored under.
 * The XML is not parsed here, so the delegation chain is not known.
 */
public class SamlXmlToken implements ISamlToken {

    private final String xml;
    private final String tenant;
    private final String principal;
    private final String sessionKey;

    public SamlXmlToken(String xml, String tenant, String principal, String sessionKey) {
        this.xml = xml;
        this.tenant = tenant;
        this.principal = principal;
        this.sessionKey = sessionKey;
    }

    /**
     * The token XML, as a String.
     */
    @Override
    public Object getSamlToken() {
        return xml;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public boolean isDelegatedFor(String principal) {
        return false;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
