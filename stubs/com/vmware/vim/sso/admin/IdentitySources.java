// Stand-in for the SSO admin library's view of a tenant's identity sources.
package com.vmware.vim.sso.admin;

import java.util.Set;

public class IdentitySources {

    private final Set<IdentitySource> all;
    private final String localOSDomainName;

    public IdentitySources(Set<IdentitySource> all, String localOSDomainName) {
        this.all = all;
        this.localOSDomainName = localOSDomainName;
    }

    public Set<IdentitySource> getAll() {
        return all;
    }

    public String getLocalOSDomainName() {
        return localOSDomainName;
    }
}
