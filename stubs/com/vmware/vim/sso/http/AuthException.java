// Stand-in for the SSO HTTP library's exception for a malformed or missing authorization header.
package com.vmware.vim.sso.http;

public class AuthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
