package com.vmware.o11n.security;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when a token that is not delegable would have to be delegated.
 */
public class NotDelegableTokenException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public NotDelegableTokenException(String msg) {
        super(msg);
    }
}
