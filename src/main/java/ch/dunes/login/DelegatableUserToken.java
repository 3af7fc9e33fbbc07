package ch.dunes.login;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * A user token that carries a delegate token acting on the user's behalf. The delegate is
 * replaced when it is renewed.
 *
 * @param <T> the type of the delegate token
 */
public interface DelegatableUserToken<T> extends IUserToken {

    T getDelegateToken();

    void setDelegateToken(T delegateToken);

    /**
     * Identifies this token among the managed tokens.
     */
    String getId();
}
