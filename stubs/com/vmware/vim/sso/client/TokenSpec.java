// Stand-in for the SSO client library's token request: the lifetime asked for.
package com.vmware.vim.sso.client;

public class TokenSpec {

    final long lifetimeSec;

    private TokenSpec(long lifetimeSec) {
        this.lifetimeSec = lifetimeSec;
    }

    public static class Builder {

        private final long lifetimeSec;

        public Builder(long lifetimeSec) {
            this.lifetimeSec = lifetimeSec;
        }

        public TokenSpec createTokenSpec() {
            return new TokenSpec(lifetimeSec);
        }
    }
}
