// Stand-in for the SSO client library's exception when the SSO server cannot be reached.
package com.vmware.vim.sso.client.exception;

public class ServerCommunicationException extends SsoException {

    private static final long serialVersionUID = 1L;

    public ServerCommunicationException(String message) {
        super(message);
    }

    public ServerCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
