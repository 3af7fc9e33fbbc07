// Stand-in for the SSO admin library's principal discovery: lookups and searches in the tenant's
// directory, answered by the stand-in SSO server (standin.sso) for the admin client's session.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.ServiceException;

import java.util.Set;

import standin.sso.Tenant;

/**
 * Each lookup goes to the tenant behind the session. check(false) first requires an unexpired
 * session whose caller still exists; no administrator right is needed. Search criteria fields are
 * read directly.
 */
public class PrincipalDiscovery {

    private final Tenant.Session session;

    public PrincipalDiscovery(Tenant.Session session) {
        this.session = session;
    }

    public PersonUser findPersonUser(PrincipalId id) throws ServiceException {
        return session.check(false).findPersonUser(id);
    }

    public Group findGroup(PrincipalId id) throws ServiceException {
        return session.check(false).findGroup(id);
    }

    public SolutionUser findSolutionUser(String name) throws ServiceException {
        return session.check(false).findSolutionUser(name);
    }

    public Set<Group> findGroups(SearchCriteria criteria, int limit) throws ServiceException {
        return session.check(false).findGroups(criteria.searchString, criteria.domain, limit);
    }

    public Set<PersonUser> findPersonUsers(SearchCriteria criteria, int limit) throws ServiceException {
        return session.check(false).findPersonUsers(criteria.searchString, criteria.domain, limit);
    }

    public Set<Group> findDirectParentGroups(PrincipalId id) throws ServiceException {
        return session.check(false).findParentGroups(id, false);
    }

    public Set<Group> findNestedParentGroups(PrincipalId id) throws ServiceException {
        return session.check(false).findParentGroups(id, true);
    }

    public Set<Group> findGroupsInGroup(PrincipalId group, String searchString, int limit) throws ServiceException {
        return session.check(false).findGroupsInGroup(group, searchString, limit);
    }

    public Set<PersonUser> findPersonUsersInGroup(PrincipalId group, String searchString, int limit)
            throws ServiceException {
        return session.check(false).findPersonUsersInGroup(group, searchString, limit);
    }

    /** A search text (part of the name; empty for all) within one domain. */
    public static class SearchCriteria {

        private final String searchString;
        private final String domain;

        public SearchCriteria(String searchString, String domain) {
            this.searchString = searchString;
            this.domain = domain;
        }
    }
}
