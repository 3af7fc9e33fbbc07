// Stand-in for the SSO admin library's client: the admin API of one tenant, for the session that
// the stand-in SSO server (standin.sso) opened for the client's token.
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.PrincipalManagement;
import com.vmware.vim.sso.admin.PrincipalSelfManagement;
import com.vmware.vim.sso.admin.RoleManagement;

import standin.sso.Tenant;

public class AdminClient {

    private final Tenant.Session session;

    AdminClient(Tenant.Session session) {
        this.session = session;
    }

    public PrincipalDiscovery getPrincipalDiscovery() {
        return new PrincipalDiscovery(session);
    }

    public PrincipalManagement getPrincipalManagement() {
        return new PrincipalManagement(session);
    }

    public PrincipalSelfManagement getPrincipalSelfManagement() {
        return new PrincipalSelfManagement(session);
    }

    public RoleManagement getRoleManagement() {
        return new RoleManagement(session);
    }

    public IdentitySourceManagement getIdentitySourceManagement() {
        return new IdentitySourceManagement(session);
    }
}
