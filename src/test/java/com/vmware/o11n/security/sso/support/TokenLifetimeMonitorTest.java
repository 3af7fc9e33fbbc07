/*
 * Checks that TokenLifetimeMonitor, working through SamlTokenLifetimeService, renews the delegate
 * tokens that the registry reports as nearing expiry, but only while the node service reports that
 * the node is running. The inner Registry answers window queries from a list and records every
 * token passed to update. The test calls renewExpiringTokens three times: with the node stopped,
 * then running with default settings, then with a day of clock tolerance.
 */
package com.vmware.o11n.security.sso.support;

import static com.vmware.o11n.security.StandIn.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.auth.sso.SamlUsernamePasswordTokenWrapper;
import com.vmware.o11n.security.session.ManagedTokenRegistry;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenLifetimeMonitorTest {

    /** The host's registry: the tokens whose delegate expires in the window asked for. */
    private static class Registry implements ManagedTokenRegistry {

        /**
         * tokens holds the candidates in the order given. updated collects each token passed to
         * update, in call order. asked counts window queries.
         */
        final List<DelegatableUserToken<ISamlToken>> tokens = new ArrayList<>();
        final List<DelegatableUserToken<ISamlToken>> updated = new ArrayList<>();
        int asked;

        /**
         * Returns the saml-type tokens whose delegate expires in the closed range from afterDate
         * to beforeDate, both in epoch milliseconds. Any other type yields an empty list.
         */
        public List<DelegatableUserToken<ISamlToken>> findTokensExpiringBefore(long beforeDate, long afterDate, String type) {
            asked++;
            List<DelegatableUserToken<ISamlToken>> found = new ArrayList<>();
            for (DelegatableUserToken<ISamlToken> token : tokens) {
                long expires = ((SamlToken) token.getDelegateToken().getSamlToken()).getExpirationTime().getTime();
                if ("saml".equals(type) && expires >= afterDate && expires <= beforeDate) {
                    found.add(token);
                }
            }
            return found;
        }

        public void update(DelegatableUserToken<ISamlToken> token) {
            updated.add(token);
        }
    }

    /**
     * Casts the sign-in's token. The generic type cannot be checked at run time, hence the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static DelegatableUserToken<ISamlToken> signedIn(String user, String password) throws Exception {
        return (DelegatableUserToken<ISamlToken>) StandIn.signIn(user, password).getToken();
    }

    @Test
    void expiringDelegatedTokensAreRenewedWhileTheNodeRuns() throws Exception {
        // A one-day token goes into a username/password wrapper whose delegate is a plain wrapper.
        // The test checks later that this delegate is left in place.
        SamlToken person = StandIn.personToken("asmith@corp.local", "Secret!2", 86400);
        SamlUsernamePasswordTokenWrapper notRenewable = new SamlUsernamePasswordTokenWrapper(person, "vsphere.local", null);
        SamlTokenWrapper kept = new SamlTokenWrapper(person, "vsphere.local");
        notRenewable.setDelegateToken(kept);
        Registry registry = new Registry();
        registry.tokens.addAll(Arrays.asList(notRenewable, signedIn("jdoe@corp.local", "Secret!1"),
                signedIn("bwhite@corp.local", "Secret!3")));
        // Keeps jdoe's delegate id so the test can prove a new token replaced it.
        String oldId = ((SamlToken) registry.tokens.get(1).getDelegateToken().getSamlToken()).getId();
        boolean[] running = {false};
        // The lambda reads the array slot, so setting running[0] switches the node on between
        // calls.
        NodeService node = () -> running[0];
        TokenLifetimeMonitor monitor = new TokenLifetimeMonitor(
                new SamlTokenLifetimeService(registry, bean(SsoTokenServiceAdaptor.class), node), node);
        // The monitor is created with new, so autowiring fills its injected dependencies from the
        // application context.
        StandIn.context().getAutowireCapableBeanFactory().autowireBean(monitor);

        monitor.renewExpiringTokens();
        // With the node stopped, the registry is never queried.
        assertEquals(0, registry.asked);
        running[0] = true;
        monitor.renewExpiringTokens();
        // With default settings the day-long tokens fall outside the window, so nothing is
        // updated.
        assertTrue(registry.updated.isEmpty());
        try {
            // a tolerance of a day brings the tokens of a day into the window
            StandIn.writeSettings("com.vmware.o11n.sso.clock.tolerance.sec=86400");
            monitor.renewExpiringTokens();
        } finally {
            StandIn.writeSettings("");
        }
        // Only the two signed-in tokens are updated, in order. The username/password token keeps
        // the very same delegate object.
        assertEquals(registry.tokens.subList(1, 3), registry.updated);
        SamlToken renewed = (SamlToken) registry.tokens.get(1).getDelegateToken().getSamlToken();
        assertNotEquals(oldId, renewed.getId());
        // The renewed token has a new id but the same subject.
        assertEquals("jdoe", renewed.getSubject().getName());
        assertSame(kept, notRenewable.getDelegateToken());
    }
}
