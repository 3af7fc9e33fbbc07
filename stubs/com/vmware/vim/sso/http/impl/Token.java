// Stand-in for the SSO HTTP library's non-public parsed header token, read by reflection.
package com.vmware.vim.sso.http.impl;

class Token {

    private final String samlToken;

    Token(String samlToken) {
        this.samlToken = samlToken;
    }

    String samlToken() {
        return samlToken;
    }
}
