/*
 * Exposes SSO principal discovery through an LDAP-style factory, so that callers can search, look
 * up and browse SSO users and groups as LdapUser and LdapGroup objects. Searches pick users or
 * groups from the query mask, narrow the SSO domains from an optional domain part of the input,
 * and convert each principal into a property map keyed by "domain\name". Converted users and
 * groups are kept in two ehcache caches keyed by "tenant:dn". Their parent, subgroup and member
 * collections are backed by callback classes that query SSO again by tenant, name and domain.
 * connect() builds the cache manager that the cache helpers read, so it has to run before lookups
 * while caching is on; many other interface methods only log and return fixed values.
 */
package com.vmware.o11n.security.sso.admin;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapElementMemberCollection;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.login.ldap.MemberInitializationCallback;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.StringUtil;

import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.PersonUser;
import com.vmware.vim.sso.admin.Principal;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.management.ManagementService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tenant SSO access comes from the SSOCache given to the constructor; the only mutable state
 * is the cache manager and the flag saying whether caching is on, both set by initCache.
 */
public class SsoLdapFactory implements ILdapFactory {
    private final static Logger logger = LoggerFactory.getLogger(SsoLdapFactory.class);
    public static final String SSO_CACHE_NAME_USERS = "sso-users";
    public static final String SSO_CACHE_NAME_GROUPS = "sso-groups";

    /**
     * Read once when the class loads; a non-numeric system property value makes Integer.valueOf
     * throw and class initialisation fail. SubGroupsProxy passes it as the limit when listing a
     * group's subgroups.
     */
    public static final int RETRIEVE_MAX_SUBGROUPS = Integer.valueOf(System.getProperty(
            "com.vmware.o11n.sso.group.max.subgroups", "100"));
    /**
     * Limit on the users listed per group by GroupUserMembersProxy, read the same way as the
     * subgroup limit with the same default of 100.
     */
    public static final int RETRIEVE_MAX_USERS = Integer.valueOf(System.getProperty(
            "com.vmware.o11n.sso.group.max.users", "100"));

    /**
     * Stays null until initCache runs; when the disabled flag is set it is never assigned, and
     * every cache helper checks isUsingCache first.
     */
    private CacheManager cacheManager;

    /**
     * Source of the admin client, the domain list and the default tenant for each tenant ID used
     * below.
     */
    private SSOCache ssoCache;

    // cache exists
    private boolean isUsingCache = true;

    /**
     * The caches are not built here; that happens in connect().
     */
    public SsoLdapFactory(SSOCache ssoCache) {
        this.ssoCache = ssoCache;
    }


    @Override
    public URI[] getLdapUri() {
        logger.info("Method [getLdapUri] Not implemented yet!!!");
        // An empty array rather than null, so callers iterating the URIs simply see none.
        return new URI[0];
    }


    @Override
    public String getFormattedNamesapce(String aBasePattern) {
        logger.info("Method [getFormattedNamesapce] Not implemented yet!!!");
        return "";
    }


    @Override
    public void reloadElement(LdapElement anElement) throws NamingException {
        logger.info("Method [reloadElement] Not implemented yet!!!");
    }


    /**
     * Only QueryExpressionLdap queries are handled; the input text, max count and mask of that
     * expression decide which SSO search runs and how many results it may add.
     */
    @Override
    public DunesQueryResult searchElements(String tenantID, DunesQuery aQuery) throws NamingException {
        // TODO, remove the spaghetti code from here. put the logic of searching based on query type in specific search types
        if( !(aQuery.getQueryElement() instanceof QueryExpressionLdap) ){
            // Any other query element type is rejected with an unchecked exception instead of an
            // empty result.
            throw new RuntimeException("QueryElement != QueryExpressionLdap");
        }
        String name = ((QueryExpressionLdap) aQuery.getQueryElement()).getInputText();
        //Clear the trailing wildcard appended internally to the search pattern
        if (null != name && name.endsWith("*")) {
            // Only one trailing asterisk is removed: "adm*" becomes "adm", while "adm**" becomes
            // "adm*".
            name = name.substring(0, name.length() - 1);
        }

        // use 100 as default if no value was set
        int maxResults = 100;
        // A max count of zero or less keeps the default of 100; a positive long is narrowed to
        // int, so a value of 500 gives a limit of 500.
        if (aQuery.getQueryMaxCount() > 0) {
            maxResults = Long.valueOf(aQuery.getQueryMaxCount()).intValue();
        }

        // mask: 2 or 5 searches users, 1 searches groups
        int mask = ((QueryExpressionLdap) aQuery.getQueryElement()).getMask();

        // Masks 2 and 5 both go to the user search and mask 1 to the group search; the mask is
        // compared by exact value, not as bit flags.
        if (2 == mask || 5 == mask) {
            return findUsers(tenantID, name, maxResults);
        } else if (1 == mask) {
            return findGroups(tenantID, name, maxResults);
        }
        // Every other mask yields an empty result with a total count of 0 and only a warning in
        // the log.
        logger.warn("Unsupported SSO query type: " + mask + ".");
        return new DunesQueryResult(new ArrayList(), 0L);
    }


    /**
     * Keeps each domain whose name, or non-blank alias, starts with the searched text, ignoring
     * case. For example "vsp" keeps a domain named "vsphere.local", and an empty string would keep
     * every domain. The input must not be null, since it is lower-cased first.
     */
    public List<Domain> calculateDomainsToSearch(String domain, List<Domain> domains) {
        String search = domain.toLowerCase();
        List<Domain> result = new ArrayList<Domain>();

        for (Domain d : domains) {
            if (d.getName().toLowerCase().startsWith(search)
                    || (StringUtil.hasText(d.getAlias()) && d.getAlias().toLowerCase().startsWith(search))) {
                result.add(d);
            }
        }

        return result;
    }


    /**
     * Group search: the input is split into an optional domain part and a name part, the SSO
     * domains to scan are chosen from that, and the matching groups are added to a fresh result
     * whose total count is set at the end.
     */
    private DunesQueryResult findGroups(String tenantID, String inputText, int maxResults) throws NamingException {
        // obtain the group discovery -  the main SSO API
        PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenantID).getPrincipalDiscovery();

        // store the result here
        DunesQueryResult result = new DunesQueryResult();
        int totalCount = 0;

        // When the parsed domain is blank, the whole original input text is searched in every
        // domain of the tenant; otherwise only the name part is searched, in the domains chosen by
        // calculateDomainsToSearch.
        SearchedPrincipalId searchPrincipalId = SearchedPrincipalId.createFromString(inputText);
        String searchedDomain = searchPrincipalId.getDomain();
        if (StringUtil.isBlank(searchedDomain)) {
            totalCount = searchGroupsInDomains(tenantID, inputText, maxResults, principalDiscovery, result,
                    ssoCache.getDomains(tenantID));
        } else {
            totalCount = searchGroupsInDomains(tenantID, searchPrincipalId.getName(), maxResults, principalDiscovery,
                    result, calculateDomainsToSearch(searchedDomain, ssoCache.getDomains(tenantID)));
        }

        result.setTotalCount(totalCount);
        return result;
    }


    /**
     * The limit applies across all domains together, because totalCount carries from one domain to
     * the next. With a limit of 100, a first domain returning 60 groups and a second returning 70
     * gives all 60 plus the first 40 of the second, 100 in total.
     */
    private int searchGroupsInDomains(String tenantID, String inputText, int maxResults,
            PrincipalDiscovery principalDiscovery, DunesQueryResult result, List<Domain> domains) {
        int totalCount = 0;

        for (Domain domain : domains) {
            PrincipalDiscovery.SearchCriteria criteria = new PrincipalDiscovery.SearchCriteria(inputText,
                    domain.getName());
            try {
                // find groups by the search criteria
                Set<Group> groups = principalDiscovery.findGroups(criteria, maxResults);

                if (groups != null && !groups.isEmpty()) {
                    for (Group group : groups) {
                        // check whether we have received more elements than expected
                        // if so, stop adding them to the result and exit the loop

                        if (totalCount >= maxResults) {
                            // This leaves only the inner loop, so the remaining domains are still
                            // queried even though none of their groups can be added.
                            break;
                        }

                        // add new group result to the results
                        result.addElement(convertToLdapGroup(tenantID, group));
                        totalCount++;
                    }
                }
            } catch (Exception e) {
                // A failure in one domain is logged and skipped, so the other domains are still
                // searched and the partial result is returned.
                logger.warn("Exception while searching groups by: '" + inputText + "' in domain: " + domain, e);
            }
        }
        return totalCount;
    }


    /**
     * User search, shaped like findGroups: with a domain part only matching domains are searched
     * for the name part, without one the whole input text is searched in all of the tenant's
     * domains.
     */
    private DunesQueryResult findUsers(String tenantID, String inputText, int maxResults) throws NamingException {
        // obtain the user discovery -  the main SSO API
        PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenantID).getPrincipalDiscovery();

        // store the result here
        DunesQueryResult result = new DunesQueryResult();
        int totalCount = 0;

        SearchedPrincipalId searchedId = SearchedPrincipalId.createFromString(inputText);
        String searchedDomain = searchedId.getDomain();

        if (!StringUtil.isBlank(searchedDomain)) {
            // if a domain is provided, search only in the matching domains

            totalCount = searchUsersInDomains(tenantID, searchedId.getName(), maxResults, principalDiscovery, result,
                    calculateDomainsToSearch(searchedDomain, ssoCache.getDomains(tenantID)));
        } else {
            totalCount = searchUsersInDomains(tenantID, inputText, maxResults, principalDiscovery, result,
                    ssoCache.getDomains(tenantID));
        }

        result.setTotalCount(totalCount);
        return result;
    }


    /**
     * Same capped loop as searchGroupsInDomains, over person users: the cap counts users added
     * across all domains, and a failing domain is logged and skipped.
     */
    private int searchUsersInDomains(String tenantID, String inputText, int maxResults,
            PrincipalDiscovery principalDiscovery, DunesQueryResult result, List<Domain> domains) {
        int totalCount = 0;

        for (Domain domain : domains) {
            PrincipalDiscovery.SearchCriteria criteria = new PrincipalDiscovery.SearchCriteria(inputText,
                    domain.getName());
            try {
                // find users by the search criteria
                Set<PersonUser> users = principalDiscovery.findPersonUsers(criteria, maxResults);

                if (users != null && !users.isEmpty()) {
                    for (PersonUser user : users) {
                        // check whether we have received more elements than expected
                        // if so, stop adding them to the result and exit the loop
                        if (totalCount >= maxResults) {
                            break;
                        }

                        // add new user result to the results
                        result.addElement(convertToUser(tenantID, user));
                        totalCount++;
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception while searching users by: '" + inputText + "' in domain: " + domain, e);
            }
        }
        return totalCount;
    }


    /**
     * Turns an SSO person into an LdapUser whose property map mimics LDAP attributes, reusing a
     * cached user for the same tenant and DN when one has not expired.
     */
    private LdapUser convertToUser(String tenant, PersonUser user) {
        // set LDAP-like fields
        String dn = user.getId().getDomain() + '\\' + user.getId().getName();

        // A cache hit returns the earlier instance unchanged, so detail changes in SSO are not
        // seen until that entry expires.
        LdapUser ldapElement = getUserFromCache(tenant, dn);
        if (ldapElement != null) {
            return ldapElement;
        }

        // The direct-parent and all-parent collections are bound to this user's tenant, name and
        // domain and query SSO through their callbacks.
        LdapUser ldapUser = new LdapUser(this, createParentsProxy(tenant, user), createAllParentGroups(tenant, user));

        Properties uProps = new Properties();
        uProps.setProperty("dn", dn);

        // set UPN attribute
        uProps.setProperty("userPrincipalName", user.getId().getName() + '@' + user.getId().getDomain());

        if (user.getDetails().getFirstName() != null) {
            uProps.setProperty("givenName", user.getDetails().getFirstName());
        }
        if (user.getDetails().getLastName() != null) {
            uProps.setProperty("sn", user.getDetails().getLastName());
        }
        if (user.getDetails().getEmailAddress() != null) {
            uProps.setProperty(getMailTag(), user.getDetails().getEmailAddress());
        }

        // The display name joins first and last name with one space and trims, so a first name
        // "Ann" with no last name gives "Ann". The same value becomes the cn.
        if (user.getDetails().getFirstName() != null || user.getDetails().getLastName() != null) {
            uProps.setProperty("displayName", (StringUtils.defaultString(user.getDetails().getFirstName()) + " "
                    + StringUtils.defaultString(user.getDetails().getLastName())).trim());
            uProps.setProperty(getCnTag(), uProps.getProperty("displayName"));
        }

        String cn = uProps.getProperty(getCnTag());
        // Falls back to the account name when no name details were set or they were blank, e.g.
        // first and last both "" give a blank display name, so cn becomes "jdoe".
        if (cn == null || StringUtil.isBlank(cn.trim())) {
            uProps.setProperty(getCnTag(), user.getId().getName());
        }

        if (user.getDetails().getDescription() != null) {
            uProps.setProperty("description", user.getDetails().getDescription());
        }
        ldapUser.initWithProperties(uProps);
        // Cached only after initWithProperties, so a later cache hit returns a fully set-up user.
        putUserInCache(getCacheElementKey(tenant, dn), ldapUser);
        return ldapUser;
    }


    @SuppressWarnings("rawtypes")
    private Collection<LdapGroup> createAllParentGroups(String tenant, Principal obj) {
        return new LdapElementMemberCollection(tenant, obj.getId().getName(), obj.getId().getDomain(),
                new AllParentGroupsProxy());
    }


    @SuppressWarnings("rawtypes")
    private Collection<LdapGroup> createParentsProxy(String tenant, Principal obj) {
        return new LdapElementMemberCollection(tenant, obj.getId().getName(), obj.getId().getDomain(),
                new ParentsProxy());
    }


    @SuppressWarnings("rawtypes")
    private Collection<LdapUser> createGroupUserMembersProxy(String tenant, Principal obj) {
        return new LdapElementMemberCollection(tenant, obj.getId().getName(), obj.getId().getDomain(),
                new GroupUserMembersProxy());
    }


    @SuppressWarnings("rawtypes")
    private Collection<LdapGroup> createSubgroupsProxy(String tenant, Principal obj) {
        return new LdapElementMemberCollection(tenant, obj.getId().getName(), obj.getId().getDomain(),
                new SubGroupsProxy());
    }


    /**
     * Builds the LDAP view of an SSO group, keyed by tenant and "domain\name". Its four member
     * collections are filled through the callback classes below. The description is set only when
     * the group has details with a description.
     */
    private LdapGroup convertToLdapGroup(String tenant, Group group) {
        // set LDAP-like fields
        String dn = group.getId().getDomain() + '\\' + group.getId().getName();

        // Cache hits skip both the SSO details and the property building below.
        LdapGroup ldapElement = getGroupFromCache(tenant, dn);
        if (null != ldapElement) {
            return ldapElement;
        }
        LdapGroup ldapGroup = new LdapGroup(this, createSubgroupsProxy(tenant, group), createParentsProxy(tenant, group),
                createGroupUserMembersProxy(tenant, group), createAllParentGroups(tenant, group));

        Properties gprop = new Properties();
        gprop.setProperty("dn", dn);
        // cn always holds the plain group name, and the group name tag set further down holds the
        // same value.
        gprop.setProperty("cn", group.getId().getName());
        // set description tag
        if (group.getDetails() != null && group.getDetails().getDescription() != null) {
            gprop.setProperty(getDescriptionTag(), group.getDetails().getDescription());
        }

        // FIXME initialze hidden props optimally
        // set tenant id
        gprop.setProperty(":tenantId", tenant);
        // getGroupNameTag() returns "name", so this adds a "name" property next to "cn".
        gprop.setProperty(getGroupNameTag(), group.getId().getName());
        ldapGroup.initWithProperties(gprop);
        // Stored under "tenant:domain\name", the same key that findGroup and getGroupFromCache
        // read.
        putGroupInCache(getCacheElementKey(tenant, dn), ldapGroup);
        return ldapGroup;
    }


    /**
     * The LDAP context is not used; lookup goes by tenant and DN only.
     */
    @Override
    public LdapElement findLdapElement(String tenantId, InitialLdapContext aLDAPContext, String anElementDN)
            throws NamingException {
        return findElement(tenantId, anElementDN);
    }


    /**
     * The group lookup runs first, so a DN that matches both a group and a user returns the group;
     * a NamingException from the group lookup stops the user lookup from running.
     */
    @Override
    public LdapElement findElement(String tenantId, String dn) throws NamingException {
        LdapElement group = findGroup(tenantId, dn);
        if (group != null) {
            return group;
        }
        return findUser(tenantId, dn);
    }


    /**
     * Builds the user for the logged-in SAML caller from the caller's own token, and for anyone
     * else falls back to the SSO admin lookup in findPersonUser.
     */
    @Override
    public LdapUser findUser(String tenantId, String aDn) throws NamingException {
        if (StringUtil.isBlank(tenantId)) {
            // A blank tenant ID is replaced by the SSO default tenant before any cache key is
            // built.
            tenantId = ssoCache.getDefaultTenant();
        }

        ServerSecurityContext ssc = SecurityContextHolder.currentSecurityConext();
        // Only when the requested DN equals the DN of the user on the current security context
        // does the token path apply; other DNs, or non-SAML tokens, go to the admin API.
        if (ssc != null && aDn.equals(ssc.getUserToken().getVcoUser().getDistinguishedName())) {
            IVcoUserToken token = ssc.getUserToken();
            if (token instanceof SamlAuthenticationToken) {
                // the current user: build it from the SAML token
                LdapUser ldapUser = getUserFromCache(tenantId, aDn);
                if (ldapUser == null) {
                    SamlAuthenticationToken samlAuthToken = (SamlAuthenticationToken) token;
                    ldapUser = createLdapUser(tenantId, ((SamlTokenWrapper)samlAuthToken.getToken()).getSamlToken());
                    putUserInCache(getCacheElementKey(tenantId, aDn), ldapUser);
                }
                return ldapUser;
            }
        }
        // need login as someone else - fallback to SSO Admin API
        return findPersonUser(tenantId, aDn);
    }


    /**
     * Looks a user up through the SSO admin API: a DN containing a backslash is split at the first
     * one into domain and name, e.g. "corp\jdoe" into domain "corp" and name "jdoe"; without a
     * backslash the whole text is tried as a name in each tenant domain, and the first match wins.
     */
    private LdapUser findPersonUser(String tenant, String aDN) throws NamingException {
        LdapUser ldapUser = getUserFromCache(tenant, aDN);
        if (ldapUser != null) {
            return ldapUser;
        }

        int indexOf = aDN.indexOf('\\');
        String searchText = aDN;
        String searchDomain = null;

        PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenant).getPrincipalDiscovery();

        try {
            if (indexOf != -1) {
                // Splitting at the first backslash means "a\b\c" gives domain "a" and name "b\c".
                searchText = aDN.substring(indexOf + 1);
                searchDomain = aDN.substring(0, indexOf);

                PersonUser user = principalDiscovery.findPersonUser(new PrincipalId(searchText, searchDomain));
                if (user != null) {
                    return convertToUser(tenant, user);
                }

            } else {
                // search for the user in all domains
                List<Domain> domains = ssoCache.getDomains(tenant);

                for (Domain domain : domains) {
                    try {
                        PersonUser user = principalDiscovery.findPersonUser(new PrincipalId(searchText, domain
                                .getName()));
                        if (user != null) {
                            return convertToUser(tenant, user);
                        }
                    } catch (ServiceException e) {
                        // A service error in one domain is logged and the loop goes on to the next
                        // domain.
                        logger.error("Cannot find user " + aDN + ": " + e.getMessage(), e);
                    }
                }
            }
        } catch (ServiceException e) {
            // Errors outside the per-domain catch are rethrown as NamingException carrying only
            // the message text; the original exception is not attached as the cause.
            throw new NamingException("Error...:[" + e.getMessage() + "]");
        } catch (Throwable e) {
            throw new NamingException("Error...:[" + e.getMessage() + "]");
        }

        // Null means no domain knows the user, which findElement passes on to its caller.
        return null;
    }


    /**
     * A no-op while caching is off, so callers need no check of their own.
     */
    private void putUserInCache(String key, LdapUser ldapUser) {
        if (isUsingCache) {
            Cache cache = cacheManager.getCache(SSO_CACHE_NAME_USERS);
            Element cacheElement = new Element(key, ldapUser);
            cache.put(cacheElement);
        }
    }


    private void putGroupInCache(String key, LdapGroup ldapGroup) {
        if (isUsingCache) {
            Cache cache = cacheManager.getCache(SSO_CACHE_NAME_GROUPS);
            Element cacheElement = new Element(key, ldapGroup);
            cache.put(cacheElement);
        }
    }


    /**
     * Builds a user and its groups only from the SAML token's subject and group list, without
     * calling SSO. cn, description and displayName all hold the subject name, and each group gets
     * the same tenant. These groups are neither cached nor given member collections, since they
     * use the one-argument LdapGroup constructor.
     */
    private LdapUser createLdapUser(String tenantId, SamlToken samlToken) {
        LdapUser user = new LdapUser(this);
        Properties prop = new Properties();
        prop.setProperty("dn", samlToken.getSubject().getDomain() + "\\" + samlToken.getSubject().getName());
        prop.setProperty("cn", samlToken.getSubject().getName());
        prop.setProperty("description", samlToken.getSubject().getName());
        prop.setProperty("displayName", samlToken.getSubject().getName());
        prop.setProperty("userPrincipalName",
                samlToken.getSubject().getName() + '@' + samlToken.getSubject().getDomain());
        prop.setProperty(":tenantId", tenantId);
        user.initWithProperties(prop);

        // create the groups
        List<PrincipalId> groupList = samlToken.getGroupList();
        // Each group in the token is added directly to the user; the list is not checked for
        // duplicates here.
        for (PrincipalId principalId : groupList) {
            LdapGroup group = new LdapGroup(this);
            Properties gprop = new Properties();
            gprop.setProperty("dn", principalId.getDomain() + "\\" + principalId.getName());
            gprop.setProperty("cn", principalId.getName());
            gprop.setProperty("description", principalId.getName());
            gprop.setProperty("displayName", principalId.getName());

            // TODO this does the gruop falls into multiple tenants??
            gprop.setProperty(":tenantId", tenantId);

            group.initWithProperties(gprop);
            user.addGroup(group);
        }
        return user;
    }


    /**
     * Mirrors findPersonUser for groups, after the same blank-tenant default and a cache check,
     * including the split at the first backslash, the first-match scan over domains and the
     * wrapping of errors in NamingException.
     */
    @Override
    public LdapGroup findGroup(String tenantId, String dn) throws NamingException {
        if (StringUtil.isBlank(tenantId)) {
            tenantId = ssoCache.getDefaultTenant();
        }

        LdapGroup ldapElement = getGroupFromCache(tenantId, dn);
        if (null != ldapElement) {
            return ldapElement;
        }
        int indexOf = dn.indexOf('\\');
        String searchText = dn;
        String searchDomain = null;

        PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenantId).getPrincipalDiscovery();

        try {
            if (indexOf != -1) {
                searchText = dn.substring(indexOf + 1);
                searchDomain = dn.substring(0, indexOf);

                Group group = principalDiscovery.findGroup(new PrincipalId(searchText, searchDomain));
                if (null != group) {
                    return convertToLdapGroup(tenantId, group);
                }

            } else {
                // search for the group in all domains
                List<Domain> domains = ssoCache.getDomains(tenantId);

                for (Domain domain : domains) {
                    try {
                        Group group = principalDiscovery.findGroup(new PrincipalId(searchText, domain.getName()));
                        if (null != group) {
                            return convertToLdapGroup(tenantId, group);
                        }
                    } catch (ServiceException e) {
                        // Per-domain service errors are logged so the remaining domains are still
                        // tried.
                        logger.error("Cannot list groups: " + e.getMessage(), e);
                    }
                }
            }
        } catch (ServiceException e) {
            throw new NamingException("Error...:[" + e.getMessage() + "]");
        } catch (Throwable e) {
            throw new NamingException("Error...:[" + e.getMessage() + "]");
        }

        return null;
    }


    /**
     * Tenant "t1" and DN "corp\jdoe" give the key "t1:corp\jdoe"; users and groups live in
     * separate caches, so the same key in both does not clash.
     */
    private String getCacheElementKey(String tenantId, String dn) {
        return tenantId + ":" + dn;
    }


    /**
     * Always null, so lookups by object SID find nothing through this factory.
     */
    @Override
    public LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException {
        logger.info("Method [findGroupByObjectSID] Not implemented yet!!!");
        return null;
    }


    /**
     * Returns null without checking the password, so no login is done through this factory.
     */
    @Override
    public LdapUser loginUser(String tenant_id, String anUserName, char[] aPassword) throws NamingException,
            LdapAuthenticationException {
        logger.info("Method [loginUser] Not implemented yet!!!");
        return null;
    }


    /**
     * Each call runs initCache again and returns this same factory instance.
     */
    @Override
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
        initCache();
        return this;
    }


    /**
     * Caching is turned off by the "ch.dunes.ldap.cache-disabled" system property; otherwise the
     * config file under the server home is loaded, with a built-in configuration used when that
     * fails. Both named caches are then made sure to exist, and any failure along the way turns
     * caching off instead of failing connect().
     */
    private void initCache() {
        if (Boolean.getBoolean("ch.dunes.ldap.cache-disabled")) {
            isUsingCache = false;
            logger
                    .info("LDAP Cache is disabled by the property 'ch.dunes.ldap.cache-disabled', this may slow down vCO Server !");
        } else {
            try {
                String jbossPath = System.getProperty("server.home.dir");
                // A missing or empty home dir gives "./", so the path becomes
                // ".//conf/caches/ldap-cache.xml".
                if (jbossPath == null || jbossPath.equals("")) {
                    jbossPath = "./";
                }
                try {
                    cacheManager = CacheManager.newInstance(jbossPath + "/conf/caches/ldap-cache.xml");
                } catch (CacheException e) {
                    // Both branches only change the log text; either way the built-in
                    // configuration below is used.
                    if (e.getCause() instanceof FileNotFoundException) {
                        logger.info("Unable to load LDAP cache config file '" + e.getCause().getMessage()
                                + "': setting the default values programmatically");
                    } else {
                        logger
                                .info("Unable to initialize LDAP cache from a config file : setting the default values programmatically");
                    }

                    // cache config file not usable => set programmatically the cache configuration
                    CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                    // Built-in defaults: at most 200 elements in memory, entries dropped after 300
                    // seconds idle or 300 seconds of age, least-recently-used eviction, and
                    // nothing written to disk.
                    defaultCacheConfig.setMaxElementsInMemory(200);
                    defaultCacheConfig.setEternal(false);
                    defaultCacheConfig.setTimeToIdleSeconds(300);
                    defaultCacheConfig.setTimeToLiveSeconds(300);
                    defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
                    defaultCacheConfig.setOverflowToDisk(false);

                    Configuration config = new Configuration();
                    config.setDefaultCacheConfiguration(defaultCacheConfig);
                    config.setName("ldapCacheManager");

                    // make a cache manager from this
                    cacheManager = CacheManager.newInstance(config);
                }

                // ehcache's addCache(String) creates the cache from the manager's default
                // configuration, so the built-in settings also apply when the config file does not
                // define these names.
                if (cacheManager.getCache(SSO_CACHE_NAME_USERS) == null) {
                    cacheManager.addCache(SSO_CACHE_NAME_USERS);
                }
                if (cacheManager.getCache(SSO_CACHE_NAME_GROUPS) == null) {
                    cacheManager.addCache(SSO_CACHE_NAME_GROUPS);
                }
                // enable JMX stats
                try {
                    // Uses the first MBean server found; if there is none, next() throws and the
                    // catch below only logs at debug level, leaving caching on.
                    MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
                    ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, true, true);
                } catch (Exception e) {
                    logger.debug("LdapFactory() --> Unable to register ehcache 'statistics' MBean");
                }
                // Reached only when a manager exists and both caches are present.
                isUsingCache = true;
            } catch (Exception e) {
                // Any failure while building the caches leaves the factory working without
                // caching, only slower.
                isUsingCache = false;
                logger.warn("Unable to initialize LDAP cache, this may slow down vCO Server !", e);
            }
        }
    }


    /**
     * Nothing is released here; the cache manager stays as it was.
     */
    @Override
    public void disconnect() throws NamingException {
    }


    /**
     * Null, so callers get no root domain from this factory.
     */
    @Override
    public LdapDomain getRootDomain(String tenantId) throws NamingException {
        logger.info("Method [getRootDomain] Not implemented yet!!!");
        return null;
    }


    @Override
    public Object getAttribute(LdapElement e, String anAttributeName, InitialLdapContext aContext)
            throws NamingException {
        // Attributes are never read from a directory here; the result is always null.
        logger.info("Method [getAttribute] Not implemented yet!!!");
        return null;
    }


    @Override
    public Attributes getElementAttributes(String aDn) throws NamingException {
        // Always null for any DN.
        logger.info("Method [getElementAttributes] Not implemented yet!!!");
        return null;
    }


    @Override
    public void setAttribute(LdapElement e, String anAttributeName, Object aValue, InitialLdapContext anLdapContext2)
            throws NamingException {
        // The value is dropped; nothing is written.
        logger.info("Method [setAttribute] Not implemented yet!!!");
    }


    @Override
    public void invalidate() throws NamingException {
        // Does not clear the user or group caches; entries leave only by expiry or eviction.
        logger.info("Method [invalidate] Not implemented yet!!!");
    }


    @Override
    public boolean hasUsers() {
        // Always reports that there are no users, whatever SSO holds.
        logger.info("Method [hasUsers] Not implemented yet!!!");
        return false;
    }


    /**
     * The value is discarded, so getRequestTimeout keeps returning 10 whatever is set.
     */
    @Override
    public void setRequestTimeout(int requestTimeout) {
    }


    @Override
    public int getRequestTimeout() {
        logger.info("Method [getRequestTimeout] Not implemented yet!!!");
        return 10;
    }


    /**
     * Returns null when caching is off, on a miss, or when the entry has expired, so callers go on
     * to query SSO in all three cases.
     */
    private LdapGroup getGroupFromCache(String tenantId, String dn) {
        if (!isUsingCache) {
            return null;
        }
        Cache cache = cacheManager.getCache(SSO_CACHE_NAME_GROUPS);
        Element cacheElement = cache.get(getCacheElementKey(tenantId, dn));
        if (cacheElement != null && !cacheElement.isExpired()) {
            return (LdapGroup) cacheElement.getValue();
        }
        return null;
    }


    /**
     * Same rules as getGroupFromCache, read from the users cache.
     */
    private LdapUser getUserFromCache(String tenant, String dn) {
        if (!isUsingCache) {
            return null;
        }
        Cache cache = cacheManager.getCache(SSO_CACHE_NAME_USERS);
        Element cacheElement = cache.get(getCacheElementKey(tenant, dn));
        if (cacheElement != null && !cacheElement.isExpired()) {
            return (LdapUser) cacheElement.getValue();
        }
        return null;
    }


    /**
     * The environment properties are ignored; this behaves exactly like connect().
     */
    @Override
    public ILdapFactory connect(Properties env) throws NamingException, LdapAuthenticationException {
        return connect();
    }


    @Override
    public String getUserObjectClass() {
        logger.info("Method [getUserObjectClass] Not implemented yet!!!");
        // Fixed object class names such as "user" and "group" are returned with an info log on
        // each call.
        return "user";
    }


    @Override
    public String getGroupObjectClass() {
        logger.info("Method [getUserObjectClass] Not implemented yet!!!");
        return "group";
    }


    @Override
    public String getMemberTag() {
        logger.info("Method [ getMemberTag] Not implemented yet!!!");
        return "member";
    }


    @Override
    public String getMemberOfTag() {
        logger.info("Method [getMemberOfTag] Not implemented yet!!!");
        return "memberOf";
    }


    @Override
    public String getMemberAttrValueTag() {
        // Members are identified by their "dn" property, the "domain\name" value set by the
        // converters.
        return "dn";
    }


    @Override
    public String getDomainObjectClass() {
        return "domain";
    }


    @Override
    public String getComputerObjectClass() {
        return "computer";
    }


    @Override
    public String getOuObjectClass() {
        return "organizationalUnit";
    }


    @Override
    public String getContainerObjectClass() {
        return "container";
    }


    @Override
    public String getDomainIdTag() {
        return "dc";
    }


    @Override
    public String getGroupNameTag() {
        return "name";
    }


    @Override
    public String getUserNameTag() {
        // The user name tag points at "displayName", which convertToUser fills from first and last
        // name.
        return "displayName";
    }


    @Override
    public String getMailTag() {
        // convertToUser stores the SSO email address under this "mail" key.
        return "mail";
    }


    @Override
    public String getUserIdTag() {
        return "uid";
    }


    @Override
    public String getCnTag() {
        // Used by convertToUser both to set and to read back the cn property.
        return "cn";
    }


    @Override
    public String getDescriptionTag() {
        // convertToLdapGroup stores a group description under this key, while users use the
        // literal "description".
        return "description";
    }


    @Override
    public String getPartId() {
        logger.info("Method [getPartId] Not implemented yet!!!");
        // An LDAP-style OR filter in which "$INPUT" is the placeholder for the searched text.
        return "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
    }


    // ===================================================================
    // ------------ comple the interface                              ---
    // ===================================================================
    @Override
    public String getCustomUserObjectClass() {
        // Every custom tag and object class below returns an empty string, so no custom attribute
        // names are defined for SSO.
        logger.info("Method [getCustomUserObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomGroupObjectClass() {
        logger.info("Method [getCustomGroupObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomMemberTag() {
        logger.info("Method [getCustomMemberTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomMemberOfTag() {
        logger.info("Method [getCustomMemberOfTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomMemberAttrValueTag() {
        logger.info("Method [getCustomMemberAttrValueTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomDomainObjectClass() {
        logger.info("Method [getCustomDomainObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomComputerObjectClass() {
        logger.info("Method [getCustomComputerObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomOuObjectClass() {
        logger.info("Method [getCustomOuObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomContainerObjectClass() {
        logger.info("Method [getCustomContainerObjectClass] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomDomainIdTag() {
        logger.info("Method [getCustomDomainIdTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomGroupNameTag() {
        logger.info("Method [getCustomGroupNameTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomUserNameTag() {
        logger.info("Method [getCustomUserNameTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomMailTag() {
        logger.info("Method [getCustomMailTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomUserIdTag() {
        logger.info("Method [getCustomUserIdTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomCnTag() {
        logger.info("Method [getCustomCnTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomDescriptionTag() {
        logger.info("Method [getCustomDescriptionTag] Not implemented yet!!!");
        return "";
    }


    @Override
    public String getCustomIdPart() {
        logger.info("Method [getCustomIdPart] Not implemented yet!!!");
        return "";
    }


    @Override
    public String[] getCustomLdapUsedAttributes() {
        logger.info("Method [etCustomLdapUsedAttributes] Not implemented yet!!!");
        // No custom attributes: an empty array, not null.
        return new String[0];
    }


    /**
     * Fills a group list with the principal's direct parent groups, converting each through
     * convertToLdapGroup so the cache is used and updated. An InvalidPrincipalException leaves the
     * list as it was; any other exception reaches the caller of populate.
     */
    private class ParentsProxy implements MemberInitializationCallback<LdapGroup> {

        @Override
        public void populate(List<LdapGroup> groups, String tenant, String name, String domain) throws Exception {
            PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenant).getPrincipalDiscovery();
            try {
                Set<Group> ssoGroups = principalDiscovery.findDirectParentGroups(new PrincipalId(name, domain));

                if (ssoGroups != null) {
                    for (Group group : ssoGroups) {
                        groups.add(convertToLdapGroup(tenant, group));
                    }
                }
            } catch (InvalidPrincipalException e) {
                // The warning names only the exception class; the message and stack trace are
                // logged at debug level.
                logger.warn("Failed to load parent groups for " + name + "@" + domain + ": "
                        + InvalidPrincipalException.class);
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Lists groups contained in the given group with an empty search string, capped at
     * RETRIEVE_MAX_SUBGROUPS, converting each like ParentsProxy does.
     */
    private class SubGroupsProxy implements MemberInitializationCallback<LdapGroup> {


        @Override
        public void populate(List<LdapGroup> groups, String tenant, String name, String domain) throws Exception {
            PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenant).getPrincipalDiscovery();
            try {
                Set<Group> ssoGroups = principalDiscovery.findGroupsInGroup(new PrincipalId(name, domain), "",
                        RETRIEVE_MAX_SUBGROUPS);
                if (ssoGroups != null) {
                    for (Group group : ssoGroups) {
                        groups.add(convertToLdapGroup(tenant, group));
                    }
                }
            } catch (InvalidPrincipalException e) {
                logger.warn("Failed to load child groups for " + name + "@" + domain + ": "
                        + InvalidPrincipalException.class);
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Like ParentsProxy, but asks SSO for nested parent groups, so groups reached through other
     * groups are included as well as direct parents.
     */
    private class AllParentGroupsProxy implements MemberInitializationCallback<LdapGroup> {

        @Override
        public void populate(List<LdapGroup> groups, String tenant, String name, String domain) throws Exception {
            PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenant).getPrincipalDiscovery();
            try {
                Set<Group> ssoGroups = principalDiscovery.findNestedParentGroups(new PrincipalId(name, domain));

                if (ssoGroups != null) {
                    for (Group group : ssoGroups) {
                        groups.add(convertToLdapGroup(tenant, group));
                    }
                }
            } catch (InvalidPrincipalException e) {
                logger.warn("Failed to load all parent groups for " + name + "@" + domain + ": "
                        + InvalidPrincipalException.class);
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Lists person users in the given group with an empty search string, capped at
     * RETRIEVE_MAX_USERS, and converts each with convertToUser, which may return a cached
     * instance.
     */
    private class GroupUserMembersProxy implements MemberInitializationCallback<LdapUser> {

        @Override
        public void populate(List<LdapUser> ldapUsers, String tenant, String name, String domain) throws Exception {
            PrincipalDiscovery principalDiscovery = ssoCache.getAdminClient(tenant).getPrincipalDiscovery();
            try {
                Set<PersonUser> users = principalDiscovery.findPersonUsersInGroup(new PrincipalId(name, domain), "",
                        RETRIEVE_MAX_USERS);
                if (users != null) {
                    for (PersonUser user : users) {
                        ldapUsers.add(convertToUser(tenant, user));
                    }
                }
            } catch (InvalidPrincipalException e) {
                // An unknown principal leaves the user list as it was; other errors reach the
                // caller.
                logger.warn("Failed to load users for " + name + "@" + domain + ": " + InvalidPrincipalException.class);
                logger.debug(e.getMessage(), e);
            }
        }
    }


    @Override
    public String getM_ldapSoftware() {
        logger.info("Method [getM_ldapSoftware] Not implemented yet!!!");
        // Fixed product label "SSO" for this factory, logged on each call.
        return "SSO";
    }


    /**
     * @see ch.dunes.login.ldap.ILdapFactory#searchElementsWithoutMembers(java.lang.String,
     *      ch.dunes.query.DunesQuery)
     */
    @Override
    public DunesQueryResult searchElementsWithoutMembers(String aTenantId, DunesQuery aQuery) throws NamingException {
        // Always an empty result, so searches without members find nothing here.
        logger.info("Method [searchElementsWithoutMembers] Not implemented yet!!!");
        return new DunesQueryResult();
    }
}
