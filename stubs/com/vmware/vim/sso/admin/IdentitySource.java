// Stand-in for the SSO admin library's identity source: a named source of users and its domains.
package com.vmware.vim.sso.admin;

import java.util.Set;

public class IdentitySource {

    private final String name;
    private final Set<Domain> domains;

    public IdentitySource(String name, Set<Domain> domains) {
        this.name = name;
        this.domains = domains;
    }

    public String getName() {
        return name;
    }

    public Set<Domain> getDomains() {
        return domains;
    }
}
