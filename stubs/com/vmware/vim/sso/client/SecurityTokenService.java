// Stand-in for the SSO client library's security token service client.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

public interface SecurityTokenService {

    SamlToken acquireToken(String user, String password, TokenSpec spec) throws SsoException;

    SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException;
}
