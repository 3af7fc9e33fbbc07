// Stand-in for the SSO admin library's identity source management: the tenant's sources and its
// system domain, read from the stand-in SSO server (standin.sso).
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.admin.exception.ADIDSAlreadyExistException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;

import standin.sso.Tenant;

public class IdentitySourceManagement {

    private final Tenant.Session session;

    public IdentitySourceManagement(Tenant.Session session) {
        this.session = session;
    }

    public IdentitySources get() throws NoPermissionException, NotAuthenticatedException, ADIDSAlreadyExistException {
        return session.check(false).identitySources();
    }

    public String getSystemDomainName() {
        try {
            return session.check(false).getSystemDomain();
        } catch (NotAuthenticatedException | NoPermissionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
