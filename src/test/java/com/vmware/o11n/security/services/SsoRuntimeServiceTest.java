/*
 * Exercises the SSO runtime service obtained through StandIn.bean in several ways: turning tokens
 * into authentication objects, deciding expiry with the clock tolerance, and pulling tokens out of
 * sign-ins and header values. It also checks that a delegate token must name the signed-in
 * subject, and how fault messages are read. Each test fetches the service afresh and builds its
 * tokens with helpers such as signIn and personToken. Tests that change settings through
 * writeSettings write empty settings text in a finally block, so later tests see the defaults
 * again.
 */
package com.vmware.o11n.security.services;

import static com.vmware.o11n.security.StandIn.bean;
import static com.vmware.o11n.security.StandIn.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.login.SamlXmlToken;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;

class SsoRuntimeServiceTest {

    /**
     * Wraps any object as the SAML payload with the given tenant and a null third argument. Tests
     * use it to feed the service a parsed SamlToken, its XML, or something else such as an
     * Integer.
     */
    private static ISamlToken payload(Object samlToken, String tenant) {
        return StandIn.samlToken(samlToken, tenant, null);
    }

    /**
     * Unwraps the SamlTokenWrapper carried by an authentication. The casts throw
     * ClassCastException if the service returns another Authentication type, which fails the test
     * at that point.
     */
    private static SamlTokenWrapper token(Authentication authentication) {
        return (SamlTokenWrapper) ((SamlAuthenticationToken) authentication).getToken();
    }

    @Test
    void authenticationObjectsFromTokens() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        SamlTokenWrapper wrapper = token(signIn("jdoe@corp.local", "Secret!1"));
        SamlToken saml = wrapper.getSamlToken();
        // A wrapper from a sign-in is accepted, and it comes back as the very same instance rather
        // than a copy.
        assertTrue(runtime.canAuthenticateWithToken(wrapper));
        assertSame(wrapper, token(runtime.createAuthenticationObjectFromToken(wrapper)));

        // The XML of the same token is read again: the id matches, and the tenant reported is
        // vsphere.local.
        SamlTokenWrapper fromXml = token(runtime.createAuthenticationObjectFromToken(
                new SamlXmlToken(saml.toXml(), null, null, null)));
        assertEquals(saml.getId(), fromXml.getSamlToken().getId());
        assertEquals("vsphere.local", fromXml.getTenant());
        // Through a payload, XML yields vsphere.local even though the payload names other, while a
        // parsed SamlToken keeps other. The payload's tenant survives only when its content is
        // already a SamlToken.
        assertEquals("vsphere.local", token(runtime.createAuthenticationObjectFromToken(payload(saml.toXml(), "other")))
                .getTenant());
        assertEquals("other", token(runtime.createAuthenticationObjectFromToken(payload(saml, "other"))).getTenant());
        // Content that is neither a SamlToken nor XML, here the Integer 42, must fail with a
        // RuntimeException rather than yield null.
        assertThrows(RuntimeException.class, () -> runtime.createAuthenticationObjectFromToken(payload(42, "other")));

        // A plain user name and password token is not handled: canAuthenticateWithToken is false,
        // and creation returns null instead of throwing.
        UserToken password = new UserToken("jdoe@corp.local", "Secret!1");
        assertFalse(runtime.canAuthenticateWithToken(password));
        assertNull(runtime.createAuthenticationObjectFromToken(password));
    }

    @Test
    void expiryCountsTheClockTolerance() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        // The lifetime argument is in seconds, so this token lives for 1 second.
        SamlTokenWrapper expired = new SamlTokenWrapper(StandIn.personToken("asmith@corp.local", "Secret!2", 1), "vsphere.local");
        Thread.sleep(1100);
        // After 1100 ms the token is past its expiration time, yet hasExpired is false because the
        // default clock tolerance stretches its life.
        assertFalse(runtime.hasExpired(expired));
        try {
            // With a tolerance of 0 the same token counts as expired, which shows the tolerance is
            // what kept it alive above.
            StandIn.writeSettings("com.vmware.o11n.sso.clock.tolerance.sec=0");
            assertTrue(runtime.hasExpired(expired));
        } finally {
            // Empty settings text restores the defaults for other tests even when the assertion
            // fails.
            StandIn.writeSettings("");
        }
    }

    @Test
    void tokenOfASignIn() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        SamlAuthenticationToken signedIn = signIn("jdoe@corp.local", "Secret!1");
        // For a signed-in authentication the service returns the delegate token held by its
        // DelegatableUserToken, the same instance.
        assertSame(((DelegatableUserToken<?>) signedIn.getToken()).getDelegateToken(),
                runtime.getTokenFromVcoUserToken(signedIn));
        // A wrapper without delegation, put inside an authentication, comes back as itself.
        SamlTokenWrapper plain = new SamlTokenWrapper(token(signedIn).getSamlToken(), "vsphere.local");
        assertSame(plain, runtime.getTokenFromVcoUserToken(new SamlAuthenticationToken(plain)));
        // Passing the bare wrapper instead of an Authentication gives null.
        assertNull(runtime.getTokenFromVcoUserToken(plain));
    }

    @Test
    void delegateTokenMustNameTheSignedInSubject() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        SamlAuthenticationToken signedIn = signIn("jdoe@corp.local", "Secret!1");
        // A fresh 600-second token for the signed-in user jdoe is accepted as the delegate because
        // its principal matches.
        String own = StandIn.personToken("jdoe@corp.local", "Secret!1", 600).toXml();
        assertEquals("jdoe@corp.local", runtime.extractDelegateToken(own, signedIn).getDelegateToken().getPrincipal());
        String other = StandIn.personToken("asmith@corp.local", "Secret!2", 600).toXml();
        // A token for asmith is refused with BadCredentialsException because its subject differs
        // from the signed-in user, and so is any token when the authentication is null.
        assertThrows(BadCredentialsException.class, () -> runtime.extractDelegateToken(other, signedIn));
        assertThrows(BadCredentialsException.class, () -> runtime.extractDelegateToken(own, null));
    }

    @Test
    void tokenFromHttpHeaders() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        String xml = StandIn.personToken("jdoe@corp.local", "Secret!1", 600).toXml();
        // The header value has the form SAML token="base64 of the UTF-8 XML". It comes after a
        // Basic value, so extractToken must look past entries of other schemes.
        String header = "SAML token=\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"";
        SamlTokenWrapper token = token(runtime.extractToken(new String[] {"Basic abc", header}));
        // The subject name is the part before the @, and the tenant reported is vsphere.local.
        assertEquals("jdoe", token.getSamlToken().getSubject().getName());
        assertEquals("vsphere.local", token.getTenant());
        // The % character is not valid Base64, so decoding fails, and that failure must surface as
        // BadCredentialsException.
        assertThrows(BadCredentialsException.class, () -> runtime.extractToken(new String[] {"SAML token=\"%\""}));
        // Replacing jdoe by asmith keeps the XML readable but changes its signed content, so the
        // token is refused.
        String altered = Base64.getEncoder().encodeToString(xml.replace("jdoe", "asmith").getBytes(StandardCharsets.UTF_8));
        assertThrows(BadCredentialsException.class, () -> runtime.extractToken(new String[] {"SAML token=\"" + altered + "\""}));
    }

    @Test
    void faultMessagesAndRequests() throws Exception {
        ISsoRuntimeService runtime = bean(ISsoRuntimeService.class);
        // getFaultMessage prefers the reason of a SystemError cause, and falls back to the outer
        // message when that reason is null.
        assertEquals("reason", runtime.getFaultMessage(new RuntimeException("outer", new SystemError("fault", "reason"))));
        assertEquals("outer", runtime.getFaultMessage(new RuntimeException("outer", new SystemError("fault", null))));
        // For a RuntimeFault cause, the message of the fault's own cause is used. When that cause
        // is null, the outer message is used instead.
        assertEquals("inner", runtime.getFaultMessage(
                new RuntimeException("outer", new RuntimeFault("fault", new IllegalStateException("inner")))));
        assertEquals("outer", runtime.getFaultMessage(new RuntimeException("outer", new RuntimeFault("fault", null))));
        // A dynamic proxy implements HttpServletRequest, and its handler returns null for every
        // method. That is enough to check that wrapRequest keeps the same request inside its
        // wrapper.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        assertSame(request, runtime.wrapRequest(request).getRequest());
    }
}
