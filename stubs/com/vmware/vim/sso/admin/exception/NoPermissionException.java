// Stand-in for the SSO admin fault raised when the caller lacks the rights for an operation.
package com.vmware.vim.sso.admin.exception;

public class NoPermissionException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NoPermissionException(String message) {
        super(message);
    }
}
