/*
 * Drives the context's authentication provider against the SSO server: password and token
 * sign-ins, failure paths, the authentication types it supports, delegation to the solution, and
 * how a delegation-chain verifier changes rights. Every test goes through StandIn, so all of them
 * share one context and one server. The rights checks rely on the server's user data, in which the
 * corp.local user with the first password is in ServerAdmins and the other user is not. The
 * helpers cast a result to the interfaces the provider returns, to read its VSO rights or its
 * wrapped SAML token.
 */
package com.vmware.o11n.security.auth.sso;

import static com.vmware.o11n.security.StandIn.bean;
import static com.vmware.o11n.security.StandIn.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.users.VSOUser;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;

import com.vmware.o11n.security.NotDelegableTokenException;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.impl.AuthenticationProviderManager.SamlXmlAuthentication;
import com.vmware.o11n.security.auth.impl.VcoAuthenticationProvider;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.sso.SsoCommunicationException;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;

import standin.sso.SsoServer;

class SamlAuthenticationProviderTest {

    /**
     * Fails with ClassCastException if the provider returned an Authentication that is not an
     * IVcoUserToken.
     */
    private static VSOUser.Rights rights(Object authentication) {
        return ((IVcoUserToken) authentication).getVcoUser().getRights();
    }

    /**
     * Needs two casts to hold: the result is a SamlAuthenticationToken, and the token inside it is
     * a SamlTokenWrapper.
     */
    private static SamlTokenWrapper token(Object authentication) {
        return (SamlTokenWrapper) ((SamlAuthenticationToken) authentication).getToken();
    }

    @Test
    void passwordSignInGivesAnActAsTokenAndRightsFromGroups() throws Exception {
        SamlAuthenticationToken admin = signIn("jdoe@corp.local", "Secret!1");
        assertTrue(admin.isAuthenticated());
        assertEquals("corp.local\\jdoe", admin.getVcoUser().getDistinguishedName());
        // ADMINISTRATOR comes from membership in ServerAdmins, the admin group that
        // StandIn.writeSettings configures. The user's groups also become the authorities checked
        // next.
        assertEquals(VSOUser.Rights.ADMINISTRATOR, rights(admin));
        assertEquals(new HashSet<>(Arrays.asList("ops", "ServerAdmins")),
                AuthorityUtils.authorityListToSet(admin.getAuthorities()));
        SamlUsernamePasswordTokenWrapper token = (SamlUsernamePasswordTokenWrapper) admin.getToken();
        // A password sign-in already returns a token delegated to the solution, so its delegate
        // token holds the same SAML token rather than a second exchange.
        assertTrue(token.isDelegatedFor("security-solution"));
        assertSame(token.getSamlToken(), token.getDelegateToken().getSamlToken());
        // This user is not in the admin group, so only USER rights.
        assertEquals(VSOUser.Rights.USER, rights(signIn("asmith@corp.local", "Secret!2")));
    }

    @Test
    void signInFailures() throws Exception {
        // A wrong password and an unknown user both end in the same exception type.
        assertThrows(BadCredentialsException.class, () -> signIn("jdoe@corp.local", "wrong"));
        assertThrows(BadCredentialsException.class, () -> signIn("nobody@corp.local", "Secret!1"));
        // Starts a second server only to get a port number, and stops it at once so nothing
        // listens there.
        SsoServer stopped = SsoServer.start("stubs/standin/sso/sso-data.txt", "stubs/standin/sso/sso-server.p12",
                "changeit", 0);
        stopped.stop();
        SsoTokenServiceAdaptor down = new SsoTokenServiceAdaptor("security-solution", bean(SamlTokenService.class),
                new SamlTokenService.SsoEndpoint("localhost", stopped.getPort(), StandIn.SERVER.getCertificate()));
        // A refused connection reaches the caller wrapped in SsoCommunicationException.
        assertThrows(SsoCommunicationException.class,
                () -> down.acquireActAsToken("vsphere.local", new UserToken("jdoe@corp.local", "Secret!1")));
        // Targets the live server but gives the solution's own certificate as the expected server
        // certificate. The check therefore fails, and the cause must be
        // CertificateValidationException.
        SsoTokenServiceAdaptor untrusted = new SsoTokenServiceAdaptor("security-solution", bean(SamlTokenService.class),
                new SamlTokenService.SsoEndpoint("localhost", StandIn.SERVER.getPort(),
                        SSOKeystoreCache.getInstance().getSSOCertificate()));
        SsoCommunicationException e = assertThrows(SsoCommunicationException.class,
                () -> untrusted.acquireActAsToken("vsphere.local", new UserToken("jdoe@corp.local", "Secret!1")));
        assertInstanceOf(CertificateValidationException.class, e.getCause());
    }

    @Test
    void tokenSignIn() throws Exception {
        AuthenticationProvider provider = bean(AuthenticationProvider.class);
        // Reuses the token from a password sign-in as input for a token sign-in.
        SamlToken issued = token(signIn("jdoe@corp.local", "Secret!1")).getSamlToken();
        // The UserToken has no password, so the XML token alone authenticates. This same UserToken
        // object must end up inside the resulting user.
        UserToken input = new UserToken("jdoe@corp.local", null);
        Authentication auth = provider.authenticate(new SamlXmlAuthentication(issued.toXml(), input));
        assertEquals("corp.local\\jdoe", ((IVcoUserToken) auth).getVcoUser().getDistinguishedName());
        assertEquals(VSOUser.Rights.ADMINISTRATOR, rights(auth));
        assertSame(input, ((IVcoUserToken) auth).getVcoUser().getUserToken());
        // Changing the subject name in the issued XML must make authentication fail, not sign in
        // as the other user.
        String altered = issued.toXml().replace("Name=\"jdoe\"", "Name=\"asmith\"");
        assertThrows(AuthenticationException.class, () -> provider.authenticate(new SamlXmlAuthentication(altered, input)));

        // A wrapper that already holds a token is accepted as it is: the result carries the very
        // same wrapper object.
        SamlTokenWrapper wrapper = new SamlTokenWrapper(issued, "vsphere.local");
        Authentication again = provider.authenticate(new SamlAuthenticationToken(wrapper));
        assertSame(wrapper, token(again));
        assertEquals(VSOUser.Rights.ADMINISTRATOR, rights(again));
    }

    @Test
    void onlyTheSupportedTypesAreAuthenticated() throws Exception {
        AuthenticationProvider provider = bean(AuthenticationProvider.class);
        Authentication other = new UsernamePasswordAuthenticationToken("jdoe@corp.local", "Secret!1");
        // For an unsupported type, supports() is false and authenticate() throws
        // IllegalArgumentException rather than returning null. A null input is rejected the same
        // way.
        assertFalse(provider.supports(other.getClass()));
        assertThrows(IllegalArgumentException.class, () -> provider.authenticate(other));
        assertThrows(IllegalArgumentException.class, () -> provider.authenticate(null));
        assertTrue(provider.supports(SamlXmlAuthentication.class));
        assertTrue(provider.supports(SamlAuthenticationToken.class));
    }

    @Test
    void delegatedAuthentication() throws Exception {
        // The cast assumes the context's provider bean is a VcoAuthenticationProvider, the type
        // that offers authenticateDelegatedForVco.
        VcoAuthenticationProvider provider = (VcoAuthenticationProvider) bean(AuthenticationProvider.class);
        SamlTokenWrapper delegated = token(signIn("asmith@corp.local", "Secret!2"));
        // A token that is already delegated passes through unchanged, so the SAML id stays the
        // same.
        IVcoUserToken same = provider.authenticateDelegatedForVco(new SamlAuthenticationToken(delegated));
        assertEquals(delegated.getSamlToken().getId(), token(same).getSamlToken().getId());

        // A token taken straight from the token service is exchanged, so the result has a new id
        // and is delegated to security-solution. The XML and password inputs below end up
        // delegated as well.
        SamlToken person = StandIn.personToken("asmith@corp.local", "Secret!2", 600);
        SamlTokenWrapper exchanged = token(provider.authenticateDelegatedForVco(
                new SamlAuthenticationToken(new SamlTokenWrapper(person, "vsphere.local"))));
        assertNotEquals(person.getId(), exchanged.getSamlToken().getId());
        assertTrue(exchanged.isDelegatedFor("security-solution"));
        assertTrue(token(provider.authenticateDelegatedForVco(new SamlXmlAuthentication(person.toXml(), null)))
                .isDelegatedFor("security-solution"));
        assertTrue(token(provider.authenticateDelegatedForVco(new VcoUserAuthenticationToken(
                new UserToken("asmith@corp.local", "Secret!2")))).isDelegatedFor("security-solution"));

        // The solution's own token cannot be delegated and is rejected with
        // NotDelegableTokenException.
        SamlTokenWrapper solution = (SamlTokenWrapper) bean(SsoTokenServiceAdaptor.class).acquireSolutionToken("vsphere.local");
        assertThrows(NotDelegableTokenException.class,
                () -> provider.authenticateDelegatedForVco(new SamlAuthenticationToken(solution)));

        // An internal user token skips SSO. The result is a new authentication object wrapping the
        // same internal token.
        VcoUserAuthenticationToken internal = new VcoUserAuthenticationToken(new InternalUserToken("system", null));
        IVcoUserToken copy = provider.authenticateDelegatedForVco(internal);
        assertNotSame(internal, copy);
        assertSame(internal.getToken(), ((VcoUserAuthenticationToken) copy).getToken());
    }

    @Test
    void aTrustedDelegationChainRaisesRights() throws Exception {
        // Records each principal the verifier is asked about, so the final check can show which
        // principals were looked up.
        List<PrincipalId> owners = new ArrayList<>();
        // Trusts only tokens whose subject name is asmith, and approves every registry-owner
        // check.
        DelegationChainVerifier verifier = new DelegationChainVerifier() {
            public boolean checkComponentRegistryOwners(PrincipalId principal) {
                owners.add(principal);
                return true;
            }

            public boolean isTrusted(SamlToken token) {
                return token.getSubject().getName().equals("asmith");
            }
        };
        SsoTokenServiceAdaptor adaptor = bean(SsoTokenServiceAdaptor.class);
        // Built by hand with the permissive verifier and separate from the context's bean, so both
        // can be compared on the same token.
        SamlAuthenticationProvider provider = new SamlAuthenticationProvider(adaptor,
                new PrincipalId("ServerAdmins", "vsphere.local"), verifier, bean(TenantResolver.class),
                bean(SamlTokenExtractor.class));
        SamlTokenWrapper asmith = token(signIn("asmith@corp.local", "Secret!2"));
        // Through this provider, the trusted token raises the plain user to ADMINISTRATOR. A
        // password sign-in of the same user stays USER, and so does the same token through the
        // context's provider.
        assertEquals(VSOUser.Rights.ADMINISTRATOR, rights(provider.authenticate(new SamlAuthenticationToken(asmith))));
        assertEquals(VSOUser.Rights.USER, rights(provider.authenticate(
                new VcoUserAuthenticationToken(new UserToken("asmith@corp.local", "Secret!2")))));
        assertEquals(VSOUser.Rights.USER,
                rights(bean(AuthenticationProvider.class).authenticate(new SamlAuthenticationToken(asmith))));

        SamlTokenWrapper solution = (SamlTokenWrapper) adaptor.acquireSolutionToken("vsphere.local");
        // The solution token reaches ADMINISTRATOR through the registry-owner check. Across the
        // whole test, the verifier was asked about exactly one principal, the solution token's
        // subject.
        assertEquals(VSOUser.Rights.ADMINISTRATOR, rights(provider.authenticate(new SamlAuthenticationToken(solution))));
        assertEquals(Arrays.asList(solution.getSamlToken().getSubject()), owners);
    }
}
