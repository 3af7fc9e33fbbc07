/*
 * Checks the session keys SessionKeyFactory builds for each kind of token at the internal access
 * point. The kinds covered are SAML wrappers and the authentications around them, user name and
 * password tokens, XML tokens that carry their own key, and generic SAML payloads. It also covers
 * the delegated key that ends with the solution principal.
 */
package com.vmware.o11n.security.support;

import static com.vmware.o11n.security.StandIn.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.login.DelegateSamlToken;
import ch.dunes.login.SamlXmlToken;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.AccessPointType;

import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.session.SessionKeyFactory;

import org.junit.jupiter.api.Test;

class SessionKeyFactoryImplTest {

    private static final AccessPointType INTERNAL = AccessPointType.internal;

    @Test
    void keysOfEachKindOfToken() throws Exception {
        SessionKeyFactory keys = bean(SessionKeyFactory.class);
        SamlTokenWrapper actAs = (SamlTokenWrapper) StandIn.signIn("jdoe@corp.local", "Secret!1").getToken();
        // The key for a signed-in wrapper joins access point, UPN and tenant with colons, then the
        // solution principal and a semicolon. Wrapping the token in an authentication gives the
        // same key.
        String samlKey = "internal:jdoe@corp.local:vsphere.local:security-solution;";
        assertEquals(samlKey, keys.createPrincipalKey(actAs, INTERNAL));
        assertEquals(samlKey, keys.createPrincipalKey(new SamlAuthenticationToken(actAs), INTERNAL));
        // The user name Bob is lowercased to bob and given the tenant vsphere.local, whether
        // passed alone or inside an authentication.
        String userKey = "internal:bob:vsphere.local:security-solution;";
        assertEquals(userKey, keys.createPrincipalKey(new UserToken("Bob", "pw"), INTERNAL));
        assertEquals(userKey, keys.createPrincipalKey(new VcoUserAuthenticationToken(new UserToken("Bob", "pw")), INTERNAL));
        // A SamlXmlToken whose fourth argument is Key-1 yields that value unchanged as the key.
        assertEquals("Key-1", keys.createPrincipalKey(new SamlXmlToken("<x/>", "t", "p", "Key-1"), INTERNAL));
        // A payload with tenant T2 and third argument Ann@Corp gives internal:ann@corp:t2: with
        // both parts lowercased and nothing after the last colon. The subject of the inner token,
        // asmith, does not appear.
        assertEquals("internal:ann@corp:t2:", keys.createPrincipalKey(StandIn.samlToken(
                StandIn.personToken("asmith@corp.local", "Secret!2", 600), "T2", "Ann@Corp"), INTERNAL));
        // A delegate token with null parts and a null token both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> keys.createPrincipalKey(new DelegateSamlToken(null, null), INTERNAL));
        assertThrows(IllegalArgumentException.class, () -> keys.createPrincipalKey(null, INTERNAL));
    }

    @Test
    void delegatedKeysEndWithTheSolutionOnce() throws Exception {
        SessionKeyFactory keys = bean(SessionKeyFactory.class);
        // For a user token and for a plain SAML wrapper, the delegated key has the same form as
        // the principal key and ends with a single security-solution; entry.
        assertEquals("internal:bob:vsphere.local:security-solution;",
                keys.createDelegatedForVcoPrincipalKey(new UserToken("Bob", "pw")));
        SamlTokenWrapper person = new SamlTokenWrapper(StandIn.personToken("asmith@corp.local", "Secret!2", 600), "vsphere.local");
        assertEquals("internal:asmith@corp.local:vsphere.local:security-solution;",
                keys.createDelegatedForVcoPrincipalKey(person));
    }
}
