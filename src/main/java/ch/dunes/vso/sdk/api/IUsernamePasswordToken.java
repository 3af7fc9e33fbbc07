package ch.dunes.vso.sdk.api;

/**
 * A user token made of a user name and a password.
 */
public interface IUsernamePasswordToken extends IUserToken {

    String getUserName();

    String getPassword();
}
