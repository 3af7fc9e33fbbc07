// Stand-in for the SSO admin library's person user.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public class PersonUser extends Principal {

    private final PersonDetails details;

    public PersonUser(PrincipalId id, PersonDetails details) {
        super(id);
        this.details = details;
    }

    public PersonDetails getDetails() {
        return details;
    }
}
