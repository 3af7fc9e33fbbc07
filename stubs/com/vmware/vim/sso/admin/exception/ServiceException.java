// Stand-in for the SSO admin library's base fault (checked).
package com.vmware.vim.sso.admin.exception;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
