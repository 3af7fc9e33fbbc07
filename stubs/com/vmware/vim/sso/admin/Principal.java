// Stand-in for the SSO admin library's principal: anything with an identifier.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public abstract class Principal {

    private final PrincipalId id;

    protected Principal(PrincipalId id) {
        this.id = id;
    }

    public PrincipalId getId() {
        return id;
    }
}
