/*
 * Builds session keys of the form accessPoint:principal:tenant:chain and picks the builder by the
 * runtime type of the token. SAML-based tokens take the tenant and delegation chain from the SAML
 * token. Plain user tokens use the configured default tenant and the solution principal id. The
 * result is lowercased, except for SamlXmlToken, which supplies its own key.
 */
package com.vmware.o11n.security.support;

import ch.dunes.login.SamlXmlToken;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.vim.sso.client.SamlToken;

import java.util.List;

public class SessionKeyFactoryImpl implements SessionKeyFactory {

    private final static String NAME_COMPONENT_DELIMITER = ":";

    private String solutionPrincipalId;
    private final String delegatedForVcoSuffix;
    private final String defaultTenant;

    public SessionKeyFactoryImpl(final String solutionPrincipalId, final String defaultTenant) {
        this.solutionPrincipalId = solutionPrincipalId;
        // Lowercased so it can be matched against keys that createPrincipalKey has already
        // lowercased.
        this.delegatedForVcoSuffix = (this.solutionPrincipalId + ";").toLowerCase();
        this.defaultTenant = defaultTenant;
    }

    /**
     * Types are tested in order and the first match wins. A SamlXmlToken returns its stored key
     * unchanged, and any unlisted type throws IllegalArgumentException.
     */
    public String createPrincipalKey(IUserToken user, AccessPointType accessPointType) {
        if (user instanceof SamlTokenWrapper) {
            return getSamlTokenKey((SamlTokenWrapper) user, accessPointType);
        } else if (user instanceof UserToken) {
            return getUserTokenKey(user, accessPointType);
        } else if (user instanceof VcoUserAuthenticationToken) {
            return getUserTokenKey(((VcoUserAuthenticationToken) user).getToken(), accessPointType);
        } else if (user instanceof SamlAuthenticationToken) {
            return getSamlTokenKey((ISamlToken) ((SamlAuthenticationToken) user).getToken(), accessPointType);
        } else if (user instanceof SamlXmlToken) {
            return ((SamlXmlToken) user).getSessionKey();
        } else if (user instanceof ISamlToken) {
            return getSamlTokenKey((ISamlToken) user, accessPointType);
        } else {
            throw new IllegalArgumentException("Unable to calculate session key for user token: " + user);
        }
    }

    /**
     * Always uses the internal access point. For example, with solution id "Vco" the key
     * "internal:bob:t:" becomes "internal:bob:t:vco;", and a key that already ends in "vco;" is
     * returned as it is.
     */
    public String createDelegatedForVcoPrincipalKey(final IUserToken token) {
        final String key = createPrincipalKey(token, AccessPointType.internal);
        if (key.endsWith(delegatedForVcoSuffix)) {
            return key;
        }

        return key + delegatedForVcoSuffix;
    }

    private String getSamlTokenKey(ISamlToken user, AccessPointType accessPointType) {
        // Lowercasing the whole key makes keys that differ only in letter case equal.
        return (accessPointType.name() + NAME_COMPONENT_DELIMITER + getPrincipalKey(user)).toLowerCase();
    }

    private String getUserTokenKey(IUserToken user, AccessPointType accessPointType) {
        return (accessPointType.name() + NAME_COMPONENT_DELIMITER + getPrincipalKey((UserToken) user)).toLowerCase();
    }

    private String getPrincipalKey(ISamlToken samlToken) {
        // The cast expects the inner token to be a SamlToken; any other type throws
        // ClassCastException.
        return samlToken.getPrincipal() + NAME_COMPONENT_DELIMITER + samlToken.getTenant() + NAME_COMPONENT_DELIMITER +
                getDelegationChainIdentifier((SamlToken) samlToken.getSamlToken());
    }

    /**
     * Gives the key the same shape as a SAML key whose chain is just the solution principal id
     * followed by ';'.
     */
    private String getPrincipalKey(final UserToken user) {
        return user.getUserName() + NAME_COMPONENT_DELIMITER + defaultTenant + NAME_COMPONENT_DELIMITER + solutionPrincipalId
                + ";";
    }

    // Joins the subject names of the delegation chain, each followed by ';'
    private String getDelegationChainIdentifier(final SamlToken samlToken) {
        // An empty chain gives an empty string, so the key then ends with the delimiter after the
        // tenant.
        final List<SamlToken.TokenDelegate> delegationChain = samlToken.getDelegationChain();

        final StringBuilder buffer = new StringBuilder();
        // For example, subjects A then B give "A;B;".
        for (SamlToken.TokenDelegate delegate : delegationChain) {
            buffer.append(delegate.getSubject().getName());
            buffer.append(";");
        }

        return buffer.toString();
    }
}
