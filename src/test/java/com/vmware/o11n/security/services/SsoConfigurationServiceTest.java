/*
 * Tests ISsoConfigurationService against the SSO server through the shared context. It covers
 * listing domains and roles, validating configurations and user logins, solution tokens and their
 * retry loop, and when the service keeps or rebuilds its token service adaptor. Several tests
 * change conf/sso.properties through StandIn.writeSettings, or change JVM-wide properties. Each
 * restores them in finally so later tests see the defaults.
 */
package com.vmware.o11n.security.services;

import static com.vmware.o11n.security.StandIn.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.NotAuthorizedException;

import com.vmware.o11n.config.IConfigurationContext;
import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vcac.authentication.http.SamlAuthenticationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.AuthenticationException;

class SsoConfigurationServiceTest {

    private static final String DEAD_ADMIN_HOST = "com.vmware.o11n.sso.admin.url=localhost:1";

    /**
     * The method reference reads from the map, so every key not put here reads as null.
     */
    private static IConfigurationContext configuration(String group, String domain) {
        Map<String, Object> values = new HashMap<>();
        values.put("com.vmware.o11n.sso.admin.url", StandIn.adminUrl());
        values.put("com.vmware.o11n.sso.sts.url", StandIn.stsUrl());
        values.put("com.vmware.o11n.sso.admin.group.name", group);
        values.put("com.vmware.o11n.sso.admin.group.domain", domain);
        return values::get;
    }

    @Test
    void rolesOfAllDomains() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        // An empty filter gives the roles of every domain, keyed by domain name.
        Map<String, List<String>> roles = service.getSSORoles("");
        assertEquals(Arrays.asList("developers", "ops"), roles.get("corp.local"));
        assertEquals(Arrays.asList("Users"), roles.get("localos"));
        assertTrue(roles.get("vsphere.local").containsAll(Arrays.asList("Administrators", "ServerAdmins")));
        // the first checks after a build record the tenant and the admin URL, then the list is kept
        service.getSSORoles("");
        roles = service.getSSORoles("");
        // Once the list is kept, the same map object comes back on each call.
        assertSame(roles, service.getSSORoles(""));
        try {
            StandIn.writeSettings("com.vmware.o11n.sso.default.tenant=vsphere.local\n");
            StandIn.writeSettings(DEAD_ADMIN_HOST.replace("localhost:1", "127.0.0.1:" + StandIn.SERVER.getPort()));
            assertNotSame(roles, service.getSSORoles(""));
        } finally {
            StandIn.writeSettings("");
        }
        // The filter "dev" narrows the roles to those that match it, here only developers.
        assertEquals(Map.of("corp.local", Arrays.asList("developers")), service.getSSORoles("dev"));
        // "CORP" resolves to corp.local, here and in isRoleValid below.
        assertEquals(Map.of("corp.local", Arrays.asList("developers", "ops")), service.getSSORolesByDomain("CORP", "", true));
        assertEquals(Arrays.asList("corp.local", "localos", "vsphere.local"), service.getSsoDomains(true).stream().sorted().toList());
        assertTrue(service.isRoleValid("developers", "CORP"));
        // A role is valid only in the domain that holds it.
        assertFalse(service.isRoleValid("ops", "vsphere.local"));
        assertFalse(service.isRoleValid("nobody", "corp.local"));
    }

    @Test
    void failuresRethrownOrEmpty() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        try {
            StandIn.writeSettings(DEAD_ADMIN_HOST);
            // With an unreachable admin host, the boolean chooses the outcome: an empty result, or
            // a RuntimeException.
            assertTrue(service.getSsoDomains(false).isEmpty());
            assertThrows(RuntimeException.class, () -> service.getSsoDomains(true));
            assertTrue(service.getSSORolesByDomain("corp.local", "", false).isEmpty());
            assertThrows(RuntimeException.class, () -> service.getSSORolesByDomain("corp.local", "", true));
        } finally {
            StandIn.writeSettings("");
            // the service hands its adaptor to the shared cache: a call under the restored settings
            // hands it a working one again
            service.getSsoDomains(true);
        }
    }

    @Test
    void configuredGroupIsCheckedOnTheServer() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        // A configuration is valid when the named group exists on the server. A missing group, or
        // a context that returns null for every key, is invalid.
        assertTrue(service.isConfigurationValid(configuration("developers", "CORP")));
        assertFalse(service.isConfigurationValid(configuration("nobody", "corp.local")));
        assertFalse(service.isConfigurationValid(key -> null));
        IVcoAdministratorGroup group = service.retrieveGroupFromSSOServer(configuration("ops", "corp.local"));
        // The group comes back with an empty tenant. A group the server does not have gives null.
        assertEquals(Arrays.asList("ops", "corp.local", ""), Arrays.asList(group.getName(), group.getDomain(), group.getTenant()));
        assertNull(service.retrieveGroupFromSSOServer(configuration("nobody", "corp.local")));
    }

    @Test
    void userLoginNeedsAnAdministratorGroup() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        // True for a member of an administrator group. A valid user without such a group gets
        // NotAuthorizedException, and a wrong password gets AuthenticationException.
        assertTrue(service.validateUserLogin("jdoe@corp.local", "Secret!1"));
        assertThrows(NotAuthorizedException.class, () -> service.validateUserLogin("asmith@corp.local", "Secret!2"));
        assertThrows(AuthenticationException.class, () -> service.validateUserLogin("jdoe@corp.local", "wrong"));
    }

    @Test
    void solutionTokenNeedsATrustedServer() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        assertTrue(service.canCreateSolutionAuthenticationToken());
        service.waitForSolutionAuthenticationToken();
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // Switching the JVM trust store to a different file makes the check throw. The finally
        // block puts the old path back for the other tests.
        System.setProperty("javax.net.ssl.trustStore", "example/conf/security/sso-solution.p12");
        try {
            assertThrows(RuntimeException.class, service::canCreateSolutionAuthenticationToken);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    @Test
    void waitingRetriesAsConfiguredButNotWithoutIdentityProvider() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        // Waits one second between tries, with at most two retries. tenant2 takes at least 2000 ms
        // before SamlAuthenticationException, while an unknown tenant fails in under a second with
        // IllegalStateException.
        System.setProperty("register.in.sso.wait.sec", "1");
        System.setProperty("register.in.sso.max.retries", "2");
        try {
            long start = System.currentTimeMillis();
            // tenant2 has no such solution user: every try fails and is retried
            assertThrows(SamlAuthenticationException.class, () -> service.waitForSolutionAuthenticationToken("tenant2"));
            assertTrue(System.currentTimeMillis() - start >= 2000);
            start = System.currentTimeMillis();
            assertThrows(IllegalStateException.class, () -> service.waitForSolutionAuthenticationToken("no-such-tenant"));
            assertTrue(System.currentTimeMillis() - start < 1000);
        } finally {
            System.clearProperty("register.in.sso.wait.sec");
            System.clearProperty("register.in.sso.max.retries");
        }
    }

    @Test
    void adaptorIsKeptUntilItsSourcesChange() throws Exception {
        ISsoConfigurationService service = bean(ISsoConfigurationService.class);
        SsoTokenServiceAdaptor adaptor = service.getTokenServiceAdaptor();
        // While its sources are unchanged, the same adaptor object is returned.
        assertSame(adaptor, service.getTokenServiceAdaptor());
        assertEquals("security-solution", adaptor.getSolutionPrincipalId());
        // With the server's keystore, the solution principal becomes that certificate's name,
        // "localhost", so the adaptor is rebuilt. After the path is restored, yet another adaptor
        // is built, so it is not the first one.
        System.setProperty("com.vmware.o11n.sso.keystore", "stubs/standin/sso/sso-server.p12");
        try {
            assertEquals("localhost", service.getTokenServiceAdaptor().getSolutionPrincipalId());
        } finally {
            System.setProperty("com.vmware.o11n.sso.keystore", "example/conf/security/sso-solution.p12");
        }
        assertNotSame(adaptor, service.getTokenServiceAdaptor());
        // The admin group, domain and STS URL match what StandIn.writeSettings wrote.
        assertEquals("ServerAdmins", service.getVCOAdministratorGroup());
        assertEquals("vsphere.local", service.getVCOAdministratorDomain());
        assertEquals(StandIn.stsUrl(), service.getSTSURL());
    }
}
