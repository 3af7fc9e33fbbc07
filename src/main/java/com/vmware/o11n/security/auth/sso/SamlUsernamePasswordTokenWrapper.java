package com.vmware.o11n.security.auth.sso;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.vim.sso.client.SamlToken;

/**
 * The act-as token of a user who logged in, with the server user and the delegate token that is
 * renewed on the user's behalf.
 */
public class SamlUsernamePasswordTokenWrapper extends SamlTokenWrapper implements DelegatableUserToken<ISamlToken> {

    private final VSOUser vcoUser;
    private ISamlToken delegateToken;

    public SamlUsernamePasswordTokenWrapper(SamlToken samlToken, String tenant, VSOUser vcoUser) {
        super(samlToken, tenant);
        this.vcoUser = vcoUser;
    }

    @Override
    public ISamlToken getDelegateToken() {
        return delegateToken;
    }

    @Override
    public void setDelegateToken(ISamlToken delegateToken) {
        this.delegateToken = delegateToken;
    }

    /**
     * The SAML token's id.
     */
    @Override
    public String getId() {
        return getSamlToken().getId();
    }

    public VSOUser getVcoUser() {
        return vcoUser;
    }
}
