// Part of the stand-in SSO server (see SsoServer): one tenant's directory. Its identity sources and
// their domains, person users, groups with nested members and solution users, all read from the
// data file or created at run time, and the searches and changes the admin API asks for.
package standin.sso;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.IdentitySource;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.PersonDetails;
import com.vmware.vim.sso.admin.PersonUser;
import com.vmware.vim.sso.admin.Principal;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one tenant's directory in maps keyed by canonical PrincipalId, filled from data-file
 * records and by admin calls. Changes pass through known() or newLocal(), and Session.check gates
 * the admin API.
 */
public class Tenant {

    /** Members of this group of the system domain administer the tenant. */
    public static final String ADMINISTRATORS = "Administrators";

    final String name;
    String systemDomain;
    String localOsDomain;
    private final Map<String, Set<Domain>> sources = new LinkedHashMap<String, Set<Domain>>();
    private final Map<PrincipalId, PersonUser> users = new LinkedHashMap<PrincipalId, PersonUser>();
    private final Map<PrincipalId, String> passwords = new LinkedHashMap<PrincipalId, String>();
    private final Map<PrincipalId, Group> groups = new LinkedHashMap<PrincipalId, Group>();
    private final Map<PrincipalId, Set<PrincipalId>> members = new LinkedHashMap<PrincipalId, Set<PrincipalId>>();
    /**
     * Solution users are keyed by bare name, ignoring case, which puts them all in the system
     * domain; exists() matches them that way.
     */
    private final Map<String, SolutionUser> solutions = new TreeMap<String, SolutionUser>(String.CASE_INSENSITIVE_ORDER);
    private final Map<PrincipalId, String> roles = new LinkedHashMap<PrincipalId, String>();
    private final Set<PrincipalId> actAs = new LinkedHashSet<PrincipalId>();

    Tenant(String name) {
        this.name = name;
    }

    /** Reads one record of the data file: source, user or group (see sso-data.txt). */
    synchronized void load(String[] f) {
        if ("source".equals(f[0])) {
            sources.computeIfAbsent(f[1], k -> new LinkedHashSet<Domain>()).add(new Domain(f[2], f[3].isEmpty() ? null : f[3]));
            if ("system".equals(f[4])) {
                systemDomain = f[2];
            } else if ("localos".equals(f[4])) {
                localOsDomain = f[2];
            }
        } else if ("user".equals(f[0])) {
            PrincipalId id = principal(f[1]);
            users.put(id, new PersonUser(id, new PersonDetails(f[3], f[4], f[5], f[6])));
            passwords.put(id, f[2]);
        } else if ("group".equals(f[0])) {
            PrincipalId id = principal(f[1]);
            groups.put(id, new Group(id, new GroupDetails(f[2])));
            Set<PrincipalId> set = new LinkedHashSet<PrincipalId>();
            for (String member : f[3].split(",")) {
                if (!member.isEmpty()) {
                    set.add(principal(member));
                }
            }
            members.put(id, set);
        }
    }

    /** "name@domain" or "domain\name" with the domain's name or alias; a bare name is in the system domain. */
    PrincipalId principal(String text) {
        int at = text.lastIndexOf('@');
        int slash = text.indexOf('\\');
        // A backslash takes precedence over '@'. For example, "dom\a@b" gives name "a@b" in dom,
        // and "a@b@corp" splits at the last '@' into name "a@b".
        if (slash >= 0) {
            return new PrincipalId(text.substring(slash + 1), canonical(text.substring(0, slash)));
        }
        return at < 0 ? new PrincipalId(text, systemDomain) : new PrincipalId(text.substring(0, at), canonical(text.substring(at + 1)));
    }

    /** The name of the domain that has the given name or alias, ignoring case; else the text as it is. */
    String canonical(String domain) {
        for (Set<Domain> set : sources.values()) {
            for (Domain d : set) {
                if (d.getName().equalsIgnoreCase(domain) || domain.equalsIgnoreCase(d.getAlias())) {
                    return d.getName();
                }
            }
        }
        return domain;
    }

    private PrincipalId canonical(PrincipalId id) {
        return id.getDomain() == null ? id : new PrincipalId(id.getName(), canonical(id.getDomain()));
    }

    synchronized PrincipalId authenticate(String user, String password) throws SsoException {
        PrincipalId id = principal(user);
        if (!users.containsKey(id) || !passwords.get(id).equals(password)) {
            throw new SsoException("Invalid credentials for " + user);
        }
        return id;
    }

    synchronized SolutionUser solutionByCertificate(X509Certificate certificate) {
        for (SolutionUser s : solutions.values()) {
            if (s.getDetails().getCertificate().equals(certificate)) {
                return s;
            }
        }
        return null;
    }

    synchronized boolean mayActAs(PrincipalId solution) {
        return actAs.contains(solution);
    }

    synchronized boolean exists(PrincipalId id) {
        return users.containsKey(id) || groups.containsKey(id)
                || (id.getDomain().equals(systemDomain) && solutions.containsKey(id.getName()));
    }

    /** Every group that holds the principal, directly or through nested groups. */
    synchronized Set<Group> parents(PrincipalId id, boolean nested) {
        Set<Group> result = new LinkedHashSet<Group>();
        List<PrincipalId> todo = new ArrayList<PrincipalId>();
        todo.add(id);
        for (int i = 0; i < todo.size(); i++) {
            for (Map.Entry<PrincipalId, Set<PrincipalId>> e : members.entrySet()) {
                // A group already in the result is not queued again, so each group is visited once
                // and cyclic nesting ends. With nested false, only direct parents are found.
                if (e.getValue().contains(todo.get(i)) && result.add(groups.get(e.getKey())) && nested) {
                    todo.add(e.getKey());
                }
            }
        }
        return result;
    }

    // ---- admin API, for an authenticated session ----

    public String getSystemDomain() {
        return systemDomain;
    }

    public synchronized IdentitySources identitySources() {
        Set<IdentitySource> all = new LinkedHashSet<IdentitySource>();
        for (Map.Entry<String, Set<Domain>> e : sources.entrySet()) {
            all.add(new IdentitySource(e.getKey(), e.getValue()));
        }
        return new IdentitySources(all, localOsDomain);
    }

    public synchronized PersonUser findPersonUser(PrincipalId id) {
        return users.get(canonical(id));
    }

    public synchronized Group findGroup(PrincipalId id) {
        return groups.get(canonical(id));
    }

    public synchronized SolutionUser findSolutionUser(String name) {
        return solutions.get(name);
    }

    /** Principals of the domain whose name contains the search text, ignoring case, sorted by name. */
    private synchronized <T extends Principal> Set<T> search(Map<PrincipalId, T> from, String text, String domain, int max) {
        String d = domain == null ? null : canonical(domain);
        List<T> found = new ArrayList<T>();
        for (T p : from.values()) {
            if ((d == null || d.equals(p.getId().getDomain()))
                    && p.getId().getName().toLowerCase().contains(text == null ? "" : text.toLowerCase())) {
                found.add(p);
            }
        }
        // Results are ordered by lower-case name, then cut to max. For example, Bob, alice and
        // Carl with max 2 give alice, Bob.
        found.sort(Comparator.comparing((T p) -> p.getId().getName().toLowerCase()));
        return new LinkedHashSet<T>(found.subList(0, Math.min(max, found.size())));
    }

    public Set<Group> findGroups(String text, String domain, int max) {
        return search(groups, text, domain, max);
    }

    public Set<PersonUser> findPersonUsers(String text, String domain, int max) {
        return search(users, text, domain, max);
    }

    public synchronized Set<Group> findParentGroups(PrincipalId id, boolean nested) throws InvalidPrincipalException {
        return parents(known(id), nested);
    }

    /** Direct members of a group of one kind, matching the search text. */
    private synchronized <T extends Principal> Set<T> findInGroup(Map<PrincipalId, T> kind, PrincipalId group, String text, int max)
            throws InvalidPrincipalException {
        Map<PrincipalId, T> in = new LinkedHashMap<PrincipalId, T>();
        // known() throws for an unknown id. An existing user has no member set, so it yields an
        // empty result.
        for (PrincipalId m : members.getOrDefault(known(group), new LinkedHashSet<PrincipalId>())) {
            if (kind.containsKey(m)) {
                in.put(m, kind.get(m));
            }
        }
        return search(in, text, null, max);
    }

    public Set<Group> findGroupsInGroup(PrincipalId group, String text, int max) throws InvalidPrincipalException {
        return findInGroup(groups, group, text, max);
    }

    public Set<PersonUser> findPersonUsersInGroup(PrincipalId group, String text, int max) throws InvalidPrincipalException {
        return findInGroup(users, group, text, max);
    }

    private PrincipalId known(PrincipalId id) throws InvalidPrincipalException {
        PrincipalId c = canonical(id);
        if (!exists(c)) {
            throw new InvalidPrincipalException("No such principal: " + id);
        }
        return c;
    }

    /** A new principal of the system domain, refused when the name is taken. */
    private PrincipalId newLocal(String name) throws ServiceException {
        PrincipalId id = new PrincipalId(name, systemDomain);
        if (exists(id)) {
            throw new ServiceException("Principal already exists: " + id);
        }
        return id;
    }

    public synchronized PrincipalId createSolutionUser(String solution, SolutionDetails details) throws ServiceException {
        PrincipalId id = newLocal(solution);
        solutions.put(solution, new SolutionUser(id, details));
        return id;
    }

    public synchronized PrincipalId createGroup(String group, GroupDetails details) throws ServiceException {
        PrincipalId id = newLocal(group);
        groups.put(id, new Group(id, details));
        members.put(id, new LinkedHashSet<PrincipalId>());
        return id;
    }

    public synchronized void addToGroup(PrincipalId[] principals, String group) throws InvalidPrincipalException {
        Set<PrincipalId> set = members.get(known(new PrincipalId(group, systemDomain)));
        // Principals are checked one at a time, so an unknown one throws after earlier ones were
        // already added.
        for (PrincipalId p : principals) {
            set.add(known(p));
        }
    }

    /** Deletes a solution user, person user or group of the system domain, and its memberships. */
    public synchronized void delete(String principal) throws InvalidPrincipalException {
        PrincipalId id = known(new PrincipalId(principal, systemDomain));
        // A solution user, person user and group sharing this name in the system domain are all
        // removed together.
        solutions.remove(principal);
        users.remove(id);
        groups.remove(id);
        members.remove(id);
        roles.remove(id);
        actAs.remove(id);
        for (Set<PrincipalId> set : members.values()) {
            set.remove(id);
        }
    }

    public synchronized void setRole(PrincipalId id, String role) throws InvalidPrincipalException {
        roles.put(known(id), role);
    }

    public synchronized boolean grantActAs(PrincipalId id) throws InvalidPrincipalException {
        actAs.add(known(id));
        return true;
    }

    /**
     * An admin session: the principal of a token the server issued, valid until the token
     * expires and while the principal exists. Changes need a member of the Administrators group.
     */
    public class Session {

        private final PrincipalId caller;
        private final long expires;

        Session(PrincipalId caller, long expires) {
            this.caller = caller;
            this.expires = expires;
        }

        public PrincipalId getCaller() {
            return caller;
        }

        public Tenant check(boolean change) throws NotAuthenticatedException, NoPermissionException {
            if (System.currentTimeMillis() >= expires || !exists(caller)) {
                throw new NotAuthenticatedException("The session of " + caller + " is not valid");
            }
            // Administrators membership counts through nested groups, so a member of a subgroup
            // may make changes.
            if (change && !parents(caller, true).contains(groups.get(new PrincipalId(ADMINISTRATORS, systemDomain)))) {
                throw new NoPermissionException(caller + " is not an administrator of " + name);
            }
            return Tenant.this;
        }
    }
}
