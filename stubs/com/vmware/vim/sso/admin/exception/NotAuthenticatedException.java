// Stand-in for the SSO admin fault raised when the caller's token is not valid.
package com.vmware.vim.sso.admin.exception;

public class NotAuthenticatedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
