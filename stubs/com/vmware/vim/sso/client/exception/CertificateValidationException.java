// Stand-in for the SSO client library's exception for an untrusted server certificate.
package com.vmware.vim.sso.client.exception;

public class CertificateValidationException extends SsoException {

    private static final long serialVersionUID = 1L;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
