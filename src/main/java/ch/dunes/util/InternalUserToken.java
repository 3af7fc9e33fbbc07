package ch.dunes.util;

/**
 * A user name and password token of the server's own internal users, which never go through SSO.
 */
public class InternalUserToken extends UserToken {

    public InternalUserToken(String user, String password) {
        super(user, password);
    }
}
