/*
 * Holds a user name and password exactly as given, without checks; SsoExample wraps one in a
 * VcoUserAuthenticationToken to sign in.
 */
package ch.dunes.util;

import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

public class UserToken implements IUsernamePasswordToken {

    private final String user;
    private final String password;

    public UserToken(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public String getUserName() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
