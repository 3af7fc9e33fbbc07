// Stand-in for the SSO admin library's group.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public class Group extends Principal {

    private final GroupDetails details;

    public Group(PrincipalId id, GroupDetails details) {
        super(id);
        this.details = details;
    }

    public GroupDetails getDetails() {
        return details;
    }
}
