package ch.dunes.vso.sdk.api;

/**
 * A user token backed by a SAML assertion, issued for one tenant.
 */
public interface ISamlToken extends IUserToken {

    /**
     * The assertion itself: a parsed token object or the token XML, depending on the
     * implementation.
     */
    Object getSamlToken();

    String getTenant();

    String getPrincipal();

    /**
     * True when the given principal already appears in the token's delegation chain.
     */
    boolean isDelegatedFor(String principal);
}
