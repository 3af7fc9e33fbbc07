// Stand-in for the SSO client library's principal identifier: a name within a domain.
package com.vmware.vim.sso;

import java.io.Serializable;
import java.util.Objects;

public class PrincipalId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String domain;

    public PrincipalId(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalId && Objects.equals(name, ((PrincipalId) o).name)
                && Objects.equals(domain, ((PrincipalId) o).domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, domain);
    }

    @Override
    public String toString() {
        return name + "@" + domain;
    }
}
