/*
 * Drives ISsoAdminService against the SSO server through the shared context. It covers registering
 * the solution user with admin credentials or with the solution's own certificate and key,
 * creating the administrator group and checking membership, and removing the solution user.
 * Removal changes state that every test shares, so that test registers the solution again in
 * finally.
 */
package com.vmware.o11n.security.services;

import static com.vmware.o11n.security.StandIn.ADMIN;
import static com.vmware.o11n.security.StandIn.ADMIN_PASSWORD;
import static com.vmware.o11n.security.StandIn.adminUrl;
import static com.vmware.o11n.security.StandIn.bean;
import static com.vmware.o11n.security.StandIn.stsUrl;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vim.sso.PrincipalId;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SsoAdminServiceTest {

    @Test
    void solutionUserIsRegisteredOnce() throws Exception {
        ISsoAdminService admin = bean(ISsoAdminService.class);
        // Registering again with admin credentials succeeds, even though StandIn registered the
        // solution when the context was built.
        admin.createSSOAdminClient(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD);
        SSOKeystoreCache keystore = SSOKeystoreCache.getInstance();
        // Registering with the solution's certificate and key returns that same certificate and
        // key together with the solution name.
        assertArrayEquals(new Object[] {keystore.getSSOCertificate(), keystore.getSSOKey(), "security-solution"},
                admin.createSSOAdminClient(stsUrl(), adminUrl(), keystore.getSSOCertificate(), keystore.getSSOKey()));
        // A wrong admin password fails with some exception; the test does not pin the type.
        assertThrows(Exception.class, () -> admin.createSSOAdminClient(stsUrl(), adminUrl(), ADMIN, "wrong"));
    }

    @Test
    void adminGroupGetsTheUser() throws Exception {
        ISsoAdminService admin = bean(ISsoAdminService.class);
        // Returns false for a user the server does not know and true otherwise. The two
        // checkGroupExists calls show the group is created in vsphere.local, not in the user's own
        // domain.
        assertFalse(admin.createSSOAdminGroup(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD, "nobody", "corp.local"));
        assertTrue(admin.createSSOAdminGroup(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD, "asmith", "corp.local"));
        assertTrue(admin.checkGroupExists(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD, "vsphere.local", "VCOAdministrators"));
        assertFalse(admin.checkGroupExists(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD, "corp.local", "VCOAdministrators"));
        // A new token for the user lists the group, so the membership was stored on the server and
        // the token service sees it.
        assertTrue(StandIn.personToken("asmith@corp.local", "Secret!2", 600).getGroupList()
                .contains(new PrincipalId("VCOAdministrators", "vsphere.local")));
        assertEquals(Arrays.asList("VCOAdministrators", "vsphere.local"),
                Arrays.asList(admin.getVcoAdminGroupName(), admin.getSystemDomainName()));
    }

    @Test
    void solutionUserIsRemovedEitherWay() throws Exception {
        ISsoAdminService admin = bean(ISsoAdminService.class);
        SsoTokenServiceAdaptor adaptor = bean(SsoTokenServiceAdaptor.class);
        try {
            // Both removal paths must leave the solution unable to get a token. Between them the
            // solution is registered again and all SSO caches are cleared.
            admin.unregisterSSOAdminClient(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD);
            assertThrows(RuntimeException.class, () -> adaptor.acquireSolutionToken("vsphere.local"));
            StandIn.registerSolution();
            bean(SSOCache.class).invalidateAllCaches();
            admin.removeSolutionUser();
            assertThrows(RuntimeException.class, () -> adaptor.acquireSolutionToken("vsphere.local"));
        } finally {
            // Runs whether the assertions pass or fail, so the rest of the suite still has a
            // registered solution.
            StandIn.registerSolution();
        }
    }
}
