// Stand-in for the SSO admin library's self management: a solution user deleting itself.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.ServiceException;

import standin.sso.Tenant;

/**
 * Deletes the caller only when a solution user has its name; otherwise throws
 * InvalidPrincipalException.
 */
public class PrincipalSelfManagement {

    private final Tenant.Session session;

    public PrincipalSelfManagement(Tenant.Session session) {
        this.session = session;
    }

    public void deleteSolutionUser() throws ServiceException {
        Tenant tenant = session.check(false);
        if (tenant.findSolutionUser(session.getCaller().getName()) == null) {
            throw new InvalidPrincipalException(session.getCaller() + " is not a solution user");
        }
        tenant.delete(session.getCaller().getName());
    }
}
