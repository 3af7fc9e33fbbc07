package com.vmware.o11n.security.auth.sso;

import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.List;

/**
 * A SAML token together with the tenant it was issued for.
 */
public class SamlTokenWrapper implements ISamlToken {

    private final SamlToken samlToken;
    private final String tenant;

    public SamlTokenWrapper(SamlToken samlToken, String tenant) {
        this.samlToken = samlToken;
        this.tenant = tenant;
    }

    @Override
    public SamlToken getSamlToken() {
        return samlToken;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    /**
     * The subject as "name@domain".
     */
    @Override
    public String getPrincipal() {
        return toUpn(samlToken.getSubject());
    }

    /**
     * True when the last delegate of the token's delegation chain is the given principal, named
     * either by its name or as "name@domain", ignoring case.
     */
    @Override
    public boolean isDelegatedFor(String principal) {
        List<SamlToken.TokenDelegate> chain = samlToken.getDelegationChain();
        if (chain.isEmpty()) {
            return false;
        }
        PrincipalId delegate = chain.get(chain.size() - 1).getSubject();
        return delegate.getName().equalsIgnoreCase(principal) || toUpn(delegate).equalsIgnoreCase(principal);
    }

    private static String toUpn(PrincipalId id) {
        return id.getName() + "@" + id.getDomain();
    }
}
