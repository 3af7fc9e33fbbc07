package com.vmware.o11n.security.sso;

import org.springframework.security.core.AuthenticationException;

/**
 * The SSO server could not be reached or not be trusted.
 */
public class SsoCommunicationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public SsoCommunicationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
