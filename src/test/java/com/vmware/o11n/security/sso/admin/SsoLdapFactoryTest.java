/*
 * Exercises the directory view that the SSO runtime service builds for tenant vsphere.local. It
 * covers text searches with a numeric mask and a result limit, and lookups of users, groups or
 * either by name. It also covers the user found for the signed-in principal, group membership in
 * both directions, caching of lookups, and converting user names to UPN form. Helpers connect a
 * fresh factory for each search and reduce results to distinguished names of the form domain\name,
 * so lists can be compared in order.
 */
package com.vmware.o11n.security.sso.admin;

import static com.vmware.o11n.security.StandIn.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;

import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.services.ISsoRuntimeService;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.client.AdminClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class SsoLdapFactoryTest {

    /**
     * Each call connects a new factory, so any instance shared across calls comes from caching
     * behind the factories.
     */
    private static ILdapFactory ldap() throws Exception {
        return bean(ISsoRuntimeService.class).createSsoLdapFactory().connect();
    }

    /**
     * max caps the results. A search with max 1 below reports a total of 1, while max 0 returns
     * every match in these tests.
     */
    private static DunesQueryResult search(String text, int mask, long max) throws Exception {
        return ldap().searchElements("vsphere.local", new DunesQuery(new QueryExpressionLdap(text, mask), max));
    }

    private static List<String> dns(Collection<?> elements) {
        List<String> result = new ArrayList<>();
        for (Object element : elements) {
            result.add(((LdapElement) element).getDistinguishedName());
        }
        return result;
    }

    @Test
    void searchUsersAndGroups() throws Exception {
        DunesQueryResult users = search("a*", 2, 0);
        // Mask 2 with a* returns only users, here corp.local\asmith then
        // vsphere.local\administrator, with name, email and description filled in.
        assertEquals(Arrays.asList("corp.local\\asmith", "vsphere.local\\administrator"), dns(users.getElements()));
        assertEquals(2, users.getTotalCount());
        LdapUser asmith = (LdapUser) users.getElements().get(0);
        assertEquals("Alice Smith", asmith.getName());
        assertEquals("asmith@corp.local", asmith.getEmail());
        assertEquals("Workflow developer", asmith.getDescription());
        // The prefix CORP\ with the partial name bw still finds bwhite under mask 5.
        assertEquals("bwhite", ((LdapUser) search("CORP\\bw", 5, 0).getElements().get(0)).getName());
        assertEquals(Arrays.asList("corp.local\\bwhite", "corp.local\\jdoe"), dns(search("e@corp", 2, 0).getElements()));
        // Empty text with max 1 gives a total of 1, so the limit also bounds getTotalCount.
        assertEquals(1, search("", 2, 1).getTotalCount());

        // Mask 1 returns groups, and the group found reports tenant vsphere.local.
        DunesQueryResult groups = search("dev", 1, 0);
        assertEquals(Arrays.asList("corp.local\\developers"), dns(groups.getElements()));
        LdapGroup developers = (LdapGroup) groups.getElements().get(0);
        assertEquals("developers", developers.getName());
        assertEquals("Workflow developers", developers.getDescription());
        assertEquals("vsphere.local", developers.getTenantId());
        // Mask 3 with text a finds nothing.
        assertEquals(0, search("a", 3, 0).getTotalCount());
    }

    @Test
    void lookupsByNameInEachDomain() throws Exception {
        ILdapFactory ldap = ldap();
        // A blank tenant argument still finds the user, and the domain\name form selects the
        // domain.
        assertEquals("corp.local\\jdoe", ldap.findUser(" ", "corp.local\\jdoe").getDistinguishedName());
        // The bare name svc resolves to the localos domain.
        assertEquals("localos\\svc", ldap.findUser("vsphere.local", "svc").getDistinguishedName());
        assertEquals("corp.local\\ops", ldap.findGroup("", "ops").getDistinguishedName());
        // findElement returns a group or a user, whichever the name denotes, and null when neither
        // exists.
        assertInstanceOf(LdapGroup.class, ldap.findElement("", "developers"));
        assertInstanceOf(LdapUser.class, ldap.findElement("", "corp.local\\asmith"));
        assertNull(ldap.findElement("", "nobody"));
        // A missing user in a known domain gives null rather than an exception.
        assertNull(ldap.findUser("", "corp.local\\nobody"));
        // A group created with null details reports a null description instead of failing.
        StandIn.SERVER.tenant("vsphere.local").createGroup("testers", new GroupDetails(null));
        assertNull(ldap.findGroup("", "testers").getDescription());
    }

    @Test
    void theSignedInUserIsBuiltFromItsToken() throws Exception {
        // With bwhite signed in, finding that same user gives description bwhite and the parent
        // developers, even with tenant2 as the tenant argument. The context is cleared in finally
        // so later tests run without a sign-in.
        SecurityContextHolder.setSecurityContext(new ServerSecurityContext(StandIn.signIn("bwhite@corp.local", "Secret!3")));
        try {
            LdapUser user = bean(ISsoRuntimeService.class).createSsoLdapFactory().connect()
                    .findUser("tenant2", "corp.local\\bwhite");
            assertEquals("bwhite", user.getDescription());
            assertEquals(Arrays.asList("corp.local\\developers"), dns(user.getParents()));
        } finally {
            SecurityContextHolder.setSecurityContext(null);
        }
    }

    @Test
    void membersFillThemselvesOnFirstUse() throws Exception {
        ILdapFactory ldap = ldap();
        LdapUser jdoe = ldap.findUser("", "corp.local\\jdoe");
        // getParents lists direct groups only, and getAllParents adds ServerAdmins, reached
        // through ops, which is its subgroup.
        assertEquals(Arrays.asList("corp.local\\ops"), dns(jdoe.getParents()));
        assertEquals(Arrays.asList("corp.local\\ops", "vsphere.local\\ServerAdmins"), dns(jdoe.getAllParents()));
        LdapGroup admins = ldap.findGroup("", "vsphere.local\\ServerAdmins");
        assertEquals(Arrays.asList("corp.local\\ops"), dns(admins.getSubgroups()));
        assertEquals(Arrays.asList("corp.local\\asmith", "corp.local\\bwhite"),
                dns(ldap.findGroup("", "developers").getUsers()));
        // A group with no parents returns an empty list, not null.
        assertTrue(admins.getParents().isEmpty());
    }

    @Test
    void lookupsAreCachedUnlessDisabled() throws Exception {
        // Two separately connected factories return the same user instance.
        assertSame(ldap().findUser("", "corp.local\\jdoe"), ldap().findUser("", "corp.local\\jdoe"));
        // With ch.dunes.ldap.cache-disabled set to true, each lookup builds a new object. The
        // property is cleared in finally.
        System.setProperty("ch.dunes.ldap.cache-disabled", "true");
        try {
            ILdapFactory ldap = ldap();
            assertNotSame(ldap.findGroup("", "ops"), ldap.findGroup("", "ops"));
        } finally {
            System.clearProperty("ch.dunes.ldap.cache-disabled");
        }
    }

    @Test
    void userNamesToUpn() throws Exception {
        AdminClient client = bean(SSOCache.class).getAdminClient("vsphere.local");
        // The domains corp and Corp.Local both give corp.local, an empty domain leaves the bare
        // name, an unknown domain leaves the input unchanged, and a name already in UPN form
        // passes through.
        assertEquals("jdoe@corp.local", SSORolesHelper.convertUsernameToUPN("corp\\jdoe", client));
        assertEquals("jdoe@corp.local", SSORolesHelper.convertUsernameToUPN("Corp.Local\\jdoe", client));
        assertEquals("jdoe", SSORolesHelper.convertUsernameToUPN("\\jdoe", client));
        assertEquals("other\\jdoe", SSORolesHelper.convertUsernameToUPN("other\\jdoe", client));
        assertEquals("jdoe@corp.local", SSORolesHelper.convertUsernameToUPN("jdoe@corp.local", client));
    }
}
