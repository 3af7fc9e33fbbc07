// Stand-in for the SSO admin library's details of a group.
package com.vmware.vim.sso.admin;

public class GroupDetails {

    private final String description;

    public GroupDetails(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
