// Stand-in for the SSO admin library's role management: a principal's role and its WS-Trust
// right to act as other users, kept by the stand-in SSO server (standin.sso).
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

import standin.sso.Tenant;

public class RoleManagement {

    public enum Role {
        RegularUser
    }

    public enum WSTrustRole {
        ActAsUser
    }

    private final Tenant.Session session;

    public RoleManagement(Tenant.Session session) {
        this.session = session;
    }

    public void setRole(PrincipalId id, Role role) throws ServiceException {
        session.check(true).setRole(id, role.name());
    }

    public boolean grantWSTrustRole(PrincipalId id, WSTrustRole role) throws ServiceException {
        return session.check(true).grantActAs(id);
    }
}
