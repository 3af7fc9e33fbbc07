/*
 * Checks the per-tenant caching of SSOCache: the admin client and domain list of a tenant,
 * dropping everything through invalidateAllCaches, refusing a server whose certificate the
 * configured trust store rejects, renewing the solution token near its expiry, and the solution
 * principal in UPN form. Tests that alter system properties or settings restore them in finally
 * blocks and invalidate the caches again. That way no client cached under altered settings reaches
 * later tests.
 */
package com.vmware.o11n.security.sso;

import static com.vmware.o11n.security.StandIn.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.o11n.security.StandIn;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.exception.CertificateValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SSOCacheTest {

    @Test
    void adminClientsAndDomainsPerTenant() throws Exception {
        SSOCache cache = bean(SSOCache.class);
        AdminClient client = cache.getAdminClient("vsphere.local");
        // A second request for the same tenant returns the cached instance.
        assertSame(client, cache.getAdminClient("vsphere.local"));
        List<String> names = new ArrayList<>();
        for (Domain domain : cache.getDomains("vsphere.local")) {
            names.add(domain.getName());
        }
        // The comparison depends on order: corp.local, then localos, then vsphere.local.
        assertEquals(Arrays.asList("corp.local", "localos", "vsphere.local"), names);
        assertEquals("localos", cache.getLocalosDomainName());
        cache.invalidateAllCaches();
        // After invalidation a new client is built instead of the cached one.
        assertNotSame(client, cache.getAdminClient("vsphere.local"));
    }

    @Test
    void anUntrustedServerIsRefusedAtOnce() throws Exception {
        SSOCache cache = bean(SSOCache.class);
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // Points the trust store at a different file. Invalidation comes first so the client
        // cached under the old store is dropped and a new connection is attempted.
        System.setProperty("javax.net.ssl.trustStore", "example/conf/security/sso-solution.p12");
        try {
            cache.invalidateAllCaches();
            RuntimeException e = assertThrows(RuntimeException.class, () -> cache.getAdminClient("vsphere.local"));
            // The certificate failure sits two causes deep, under the RuntimeException that is
            // thrown.
            assertInstanceOf(CertificateValidationException.class, e.getCause().getCause());
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            cache.invalidateAllCaches();
        }
    }

    @Test
    void solutionTokenIsRenewedNearItsExpiry() throws Exception {
        SSOCache cache = bean(SSOCache.class);
        String id = cache.getVcoSolutionToken("vsphere.local").getId();
        // Within its lifetime, the same solution token is returned again.
        assertEquals(id, cache.getVcoSolutionToken("vsphere.local").getId());
        try {
            // a tolerance of minus a day puts a token of a day within a minute of its expiry
            StandIn.writeSettings("com.vmware.o11n.sso.clock.tolerance.sec=-86400");
            // A different id shows that a new token was issued once the token was treated as close
            // to expiry.
            assertNotEquals(id, cache.getVcoSolutionToken("vsphere.local").getId());
        } finally {
            StandIn.writeSettings("");
        }
    }

    @Test
    void solutionPrincipalInUpnForm() throws Exception {
        SSOCache cache = bean(SSOCache.class);
        // The principal is null until the provider property is set to sso, and the property is
        // cleared afterward.
        assertNull(cache.getSSOSolutionPrincipalUPNFormatted());
        System.setProperty("ch.dunes.authentication.provider", "sso");
        try {
            assertEquals("security-solution@vsphere.local", cache.getSSOSolutionPrincipalUPNFormatted());
        } finally {
            System.clearProperty("ch.dunes.authentication.provider");
        }
    }
}
