// Stand-in for the SSO admin library's solution user: a service that signs in with a certificate.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public class SolutionUser extends Principal {

    private final SolutionDetails details;

    public SolutionUser(PrincipalId id, SolutionDetails details) {
        super(id);
        this.details = details;
    }

    public SolutionDetails getDetails() {
        return details;
    }
}
