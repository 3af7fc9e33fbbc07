package com.vmware.o11n.security.auth;

/**
 * Manages the delegate tokens of delegatable user tokens.
 */
public interface IDelegateUserTokenManager {
}
