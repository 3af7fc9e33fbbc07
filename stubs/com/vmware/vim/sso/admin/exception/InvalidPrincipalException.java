// Stand-in for the SSO admin fault raised for a principal that does not exist.
package com.vmware.vim.sso.admin.exception;

public class InvalidPrincipalException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidPrincipalException(String message) {
        super(message);
    }
}
