// Stand-in for the SSO admin fault of a duplicate identity source; declared by the admin calls.
package com.vmware.vim.sso.admin.exception;

public class ADIDSAlreadyExistException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ADIDSAlreadyExistException(String message) {
        super(message);
    }
}
