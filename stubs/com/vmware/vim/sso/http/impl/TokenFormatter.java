// Stand-in for the SSO HTTP library's non-public header parser, which SsoRuntimeService reaches by
// reflection. Header form of our own: SAML token="<the token XML in base64>".
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.AuthException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TokenFormatter {

    private static final Pattern HEADER = Pattern.compile("SAML\\s+token=\"([A-Za-z0-9+/=]+)\"");

    private TokenFormatter() {
    }

    static TokenFormatter newInstance() {
        return new TokenFormatter();
    }

    /** The token of the first header in the SAML form. */
    Token parse(String[] headers) throws AuthException {
        for (String header : headers == null ? new String[0] : headers) {
            Matcher m = HEADER.matcher(header == null ? "" : header.trim());
            if (m.matches()) {
                try {
                    return new Token(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new AuthException("Malformed SAML token in the authorization header");
                }
            }
        }
        throw new AuthException("No SAML token in the authorization headers");
    }
}
