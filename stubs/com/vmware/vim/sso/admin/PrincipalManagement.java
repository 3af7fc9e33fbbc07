// Stand-in for the SSO admin library's principal management: changes to the system domain of the
// tenant, made by the stand-in SSO server (standin.sso) for an administrator's session.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

import standin.sso.Tenant;

public class PrincipalManagement {

    private final Tenant.Session session;

    public PrincipalManagement(Tenant.Session session) {
        this.session = session;
    }

    public PrincipalId createLocalSolutionUser(String name, SolutionDetails details) throws ServiceException {
        return session.check(true).createSolutionUser(name, details);
    }

    public PrincipalId createLocalGroup(String name, GroupDetails details) throws ServiceException {
        return session.check(true).createGroup(name, details);
    }

    public void addUsersToLocalGroup(PrincipalId[] users, String groupName) throws ServiceException {
        session.check(true).addToGroup(users, groupName);
    }

    public void deleteLocalPrincipal(String name) throws ServiceException {
        session.check(true).delete(name);
    }
}
