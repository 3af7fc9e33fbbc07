// Stand-in for the token library's exception for a token that cannot be accepted.
package com.vmware.vcac.authentication.http;

import org.springframework.security.core.AuthenticationException;

public class SamlAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public SamlAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
