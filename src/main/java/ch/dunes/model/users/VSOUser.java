package ch.dunes.model.users;

import ch.dunes.login.ldap.LdapUser;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * An authenticated user: the directory view of the user, the token the user logged in with, and
 * the rights granted to it.
 */
public class VSOUser {

    public enum Rights {
        USER, ADMINISTRATOR
    }

    private final LdapUser ldapUser;
    private final IUserToken userToken;
    private final Rights rights;
    private final String domain;

    public VSOUser(LdapUser ldapUser, IUserToken inputToken, Rights rights, String domain) {
        this.ldapUser = ldapUser;
        this.userToken = inputToken;
        this.rights = rights;
        this.domain = domain;
    }

    /**
     * The dn of the directory user, e.g. "domain\name".
     */
    public String getDistinguishedName() {
        return ldapUser.getDistinguishedName();
    }

    public Rights getRights() {
        return rights;
    }

    public IUserToken getUserToken() {
        return userToken;
    }

    public LdapUser getLdapUser() {
        return ldapUser;
    }

    public String getDomain() {
        return domain;
    }
}
