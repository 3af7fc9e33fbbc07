package ch.dunes.login;

import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * A SAML token presented as a delegate of a holder token. The holder may be null.
 */
public class DelegateSamlToken implements IUserToken {

    private final IUserToken holderToken;
    private final ISamlToken delegateToken;

    public DelegateSamlToken(IUserToken holderToken, ISamlToken delegateToken) {
        this.holderToken = holderToken;
        this.delegateToken = delegateToken;
    }

    public IUserToken getHolderToken() {
        return holderToken;
    }

    public ISamlToken getDelegateToken() {
        return delegateToken;
    }
}
