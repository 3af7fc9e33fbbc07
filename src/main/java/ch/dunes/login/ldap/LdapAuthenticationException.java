package ch.dunes.login.ldap;

/**
 * The directory refused the given credentials.
 */
public class LdapAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapAuthenticationException(String message) {
        super(message);
    }
}
