/*
 * Checks which beans SsoExample.createContext defines for each profile combination. With no
 * profile only the general beans exist; "sso" adds the token and authentication beans; "cafe"
 * takes the SSO endpoints from an ILookupService bean registered before refresh. Each test first
 * calls StandIn.context(), so the shared context exists and the solution is registered before a
 * second context is built next to it. Contexts built here are closed by try-with-resources, while
 * the shared one stays open.
 */
package com.vmware.o11n.security.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.dunes.util.UserToken;
import ch.dunes.util.security.AccessPointType;

import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.services.ILookupService;
import com.vmware.o11n.security.services.ISSOServiceEndPoint;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SSOSettings;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import start.SsoExample;

class SpringProfilesTest {

    /**
     * Beans expected in every profile combination, looked up by name.
     */
    private static final String[] GENERAL = {"ssoSettings", "sessionKeyFactory", "ssoCache", "ssoAdminService",
        "ssoConfigurationService", "ssoKeystoreService"};
    /**
     * Beans that exist only when the "sso" profile is active. They are checked on the shared
     * context and on the cafe-plus-sso context.
     */
    private static final String[] SSO = {"ssoRuntimeService", "authenticationProvider", "delegateUserTokenManager",
        "tokenServiceAdaptor", "samlTokenService", "tokenXmlConvertionManager", "validationProvider",
        "authenticationProviderConfiguration", "samlTokenExtractor", "metadataSettingManager", "configurationData",
        "metadataSettingRetriever", "metadataSettings"};

    @Test
    void generalConfigAloneAndWithSso() throws Exception {
        StandIn.context();
        try (AnnotationConfigApplicationContext context = SsoExample.createContext()) {
            context.refresh();
            for (String name : GENERAL) {
                assertNotNull(context.getBean(name));
            }
            // Without the "sso" profile there is no authentication provider.
            assertFalse(context.containsBean("authenticationProvider"));
            assertEquals("vsphere.local", context.getBean(SSOSettings.class).getDefaultTenant());
            // The key joins the access point, the lower-cased user name, the default tenant and
            // the solution name with colons and ends with a semicolon, so "Bob" appears as "bob".
            assertEquals("internal:bob:vsphere.local:security-solution;", context.getBean(SessionKeyFactory.class)
                    .createPrincipalKey(new UserToken("Bob", "pw"), AccessPointType.internal));
            assertNotNull(context.getBean(SSOCache.class));
            assertNotNull(context.getBean(ISsoAdminService.class));
            assertNotNull(context.getBean(ISsoConfigurationService.class));
        }
        for (String name : SSO) {
            assertNotNull(StandIn.context().getBean(name));
        }
    }

    @Test
    void missingSolutionKeystoreLeavesTheSolutionNameEmpty() throws Exception {
        StandIn.context();
        // A keystore path that does not exist leaves the solution name empty in the key instead of
        // failing the refresh. The property is JVM-wide, so finally puts the real path back for
        // the other tests.
        System.setProperty("com.vmware.o11n.sso.keystore", "example/conf/security/missing.p12");
        try (AnnotationConfigApplicationContext context = SsoExample.createContext()) {
            context.refresh();
            assertEquals("internal:bob:vsphere.local:;", context.getBean(SessionKeyFactory.class)
                    .createPrincipalKey(new UserToken("Bob", "pw"), AccessPointType.internal));
        } finally {
            System.setProperty("com.vmware.o11n.sso.keystore", "example/conf/security/sso-solution.p12");
        }
    }

    @Test
    void cafeSettingsTakeTheLookupService() throws Exception {
        StandIn.context();
        // Returns an STS URL marked with "?lookup" and an admin URL on another host. This shows
        // the settings came from the lookup service, not from sso.properties.
        ISSOServiceEndPoint endPoint = new ISSOServiceEndPoint() {
            public String getSTSURL() {
                return StandIn.stsUrl() + "?lookup";
            }

            public String getAdminURL() {
                return getAdminURL("vsphere.local");
            }

            public String getSTSURL(String tenant) {
                return getSTSURL();
            }

            public String getAdminURL(String tenant) {
                return "https://lookup.test/sso-adminserver/sdk/" + tenant;
            }
        };
        try (AnnotationConfigApplicationContext context = SsoExample.createContext("cafe", "sso")) {
            // Must be registered before refresh. The outer lambda supplies the ILookupService, and
            // the inner lambda is its single method, which returns endPoint.
            context.registerBean(ILookupService.class, () -> () -> endPoint);
            context.refresh();
            SSOSettings settings = context.getBean(SSOSettings.class);
            assertEquals(StandIn.stsUrl() + "?lookup", settings.getSTSURL());
            // The tenant-less getAdminURL() goes through the vsphere.local tenant.
            assertEquals("https://lookup.test/sso-adminserver/sdk/vsphere.local", settings.getAdminURL());
            for (String name : SSO) {
                assertNotNull(context.getBean(name));
            }
        }
        // cafe without sso: the cache is built without a token service adaptor
        try (AnnotationConfigApplicationContext context = SsoExample.createContext("cafe")) {
            context.registerBean(ILookupService.class, () -> () -> endPoint);
            context.refresh();
            assertNotNull(context.getBean(SSOCache.class));
            assertFalse(context.containsBean("tokenServiceAdaptor"));
        }
    }
}
