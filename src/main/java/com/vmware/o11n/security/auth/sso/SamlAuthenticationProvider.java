/*
 * Turns incoming SSO credentials into SamlAuthenticationToken objects that carry a VSOUser, a
 * rights level and one granted authority per SAML group. authenticate and
 * authenticateDelegatedForVco both branch on the credential type. A wrapped SAML token is used as
 * it is, a username token is exchanged for an act-as token from the token service, and raw SAML
 * XML is parsed once its tenant is resolved. Every branch ends in createSamlAuthentication or
 * createDelegateSamlAuthentication, which share createLdapUser, calculateRights and
 * userAuthorities to read the token's subject and group list. The LDAP user is built in memory
 * from token data through a local factory whose lookup and connection methods throw
 * UnsupportedOperationException.
 */
package com.vmware.o11n.security.auth.sso;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.users.VSOUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.impl.AbstractVcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.impl.AuthenticationProviderManager.SamlXmlAuthentication;
import com.vmware.o11n.security.auth.impl.VcoAuthenticationProvider;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Holds only the collaborators given to the constructor and keeps no per-request state, because
 * every field is assigned once and never reassigned.
 */
public class SamlAuthenticationProvider implements VcoAuthenticationProvider {

    /**
     * Issues act-as tokens for username tokens and for SAML tokens not yet delegated, and supplies
     * the solution principal id that decides whether a SAML token already counts as delegated.
     */
    private SsoTokenServiceAdaptor tokenService;
    /**
     * Compared with equals against each entry of a token's group list, so it must be non-null
     * whenever a token carries any group.
     */
    private PrincipalId vcoAdminGroupPrincipalId;
    /**
     * May be null, in which case overrideFromSecurityChain returns null and rights come from group
     * membership alone.
     */
    private DelegationChainVerifier delegationChainVerifier;
    /**
     * Derives the tenant either from a user name or from raw token XML, and that tenant is then
     * needed to parse or acquire the SAML token.
     */
    private TenantResolver tenantResolver;
    private SamlTokenExtractor samlTokenExtractor;

    /**
     * Stores each collaborator exactly as passed, with no null checks.
     */
    public SamlAuthenticationProvider(SsoTokenServiceAdaptor tokenService, PrincipalId vcoAdminGroupPrincipalId, DelegationChainVerifier delegationChainVerifier,
            TenantResolver tenantResolver, SamlTokenExtractor samlTokenExtractor) {
        this.tokenService = tokenService;
        this.vcoAdminGroupPrincipalId = vcoAdminGroupPrincipalId;
        this.delegationChainVerifier = delegationChainVerifier;
        this.tenantResolver = tenantResolver;
        this.samlTokenExtractor = samlTokenExtractor;
    }

    /**
     * Returns null when the argument is an AbstractVcoUserAuthenticationToken that is neither a
     * SamlAuthenticationToken nor a VcoUserAuthenticationToken, because no branch below assigns a
     * result then.
     */
    @Override
    public final Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Accepts the same two types that supports reports, and rejects anything else, including
        // null, with IllegalArgumentException instead of an AuthenticationException.
        if (!(authentication instanceof AbstractVcoUserAuthenticationToken) &&
            !(authentication instanceof SamlXmlAuthentication)) {
            throw new IllegalArgumentException("Unsupported authentication. Object of class [" + (authentication != null ? authentication.getClass().getName() : "null") + "] must be an instance of AbstractVcoUserAuthenticationToken or SamlXmlAuthentication");
        }

        SamlAuthenticationToken samlAuthenticationToken = null;
        if (authentication instanceof SamlAuthenticationToken) {
            SamlAuthenticationToken authenticationToken = (SamlAuthenticationToken) authentication;
            // The token must be a SamlTokenWrapper, or the cast throws ClassCastException; the
            // same wrapper serves as both the VSOUser input token and the authentication
            // principal.
            SamlTokenWrapper token = (SamlTokenWrapper) authenticationToken.getToken();
            samlAuthenticationToken = createSamlAuthentication(token.getSamlToken(), token, token);
        } else if (authentication instanceof VcoUserAuthenticationToken) {
            VcoUserAuthenticationToken authenticationToken = (VcoUserAuthenticationToken) authentication;
            UserToken token = (UserToken)authenticationToken.getToken();
            // Username login takes the tenant from the user name, exchanges the token for an
            // act-as token, and passes true so that rights come only from group membership, with
            // no delegation chain check.
            String tenant = tenantResolver.resolveTenantFromUsername(token.getUserName()) ;
            SamlToken actAsToken = tokenService.acquireActAsToken(tenant, token);
            samlAuthenticationToken = createDelegateSamlAuthentication(token, tenant, actAsToken, true);
        } else if (authentication instanceof SamlXmlAuthentication) {
            SamlXmlAuthentication authenticationToken = (SamlXmlAuthentication)authentication;
            // Credentials must be the token XML as a String; the tenant is resolved first because
            // the extractor needs it to parse the token.
            String realTokenXml = (String)authenticationToken.getCredentials();
            String tenant = tenantResolver.resolveTenantFromToken(realTokenXml);
            SamlToken samlToken = samlTokenExtractor.extractSamlToken(realTokenXml, tenant);
            SamlTokenWrapper token = new SamlTokenWrapper(samlToken, tenant);
            // The VSOUser keeps the original input token, while the new wrapper with its tenant
            // becomes the principal.
            samlAuthenticationToken = createSamlAuthentication(samlToken, authenticationToken.getInputToken(), token);
        }
        return samlAuthenticationToken;
    }

    /**
     * Always runs the delegation chain check, since every branch passes false. Unlike authenticate
     * it does no type check up front: an unmatched or null argument falls through and returns
     * null.
     */
    public IVcoUserToken authenticateDelegatedForVco(IUserToken authentication) {
        SamlAuthenticationToken samlAuthenticationToken = null;
        if (authentication instanceof SamlAuthenticationToken) {
            SamlAuthenticationToken authenticationToken = (SamlAuthenticationToken) authentication;
            ISamlToken token = (ISamlToken) authenticationToken.getToken();
            // A token already delegated for the solution principal is reused, and any other token
            // is swapped for an act-as token; the tenant is read from whichever token results.
            if( !token.isDelegatedFor(tokenService.getSolutionPrincipalId()) ) {
                token = tokenService.acquireActAsToken(token);
            }
            return createDelegateSamlAuthentication(token, token.getTenant(), (SamlToken)token.getSamlToken(), false);
        } else if (authentication instanceof VcoUserAuthenticationToken) {
            VcoUserAuthenticationToken authenticationToken = (VcoUserAuthenticationToken) authentication;
            UserToken token = (UserToken)authenticationToken.getToken();
            // Internal user tokens skip SSO entirely and return a copy of the incoming
            // authentication.
            if( token instanceof InternalUserToken ) {
                return authenticationToken.copy();
            }
            String tenant = tenantResolver.resolveTenantFromUsername(token.getUserName());
            SamlToken actAsToken = tokenService.acquireActAsToken(tenant, token);
            return createDelegateSamlAuthentication(token, tenant, actAsToken, false);
        } else if (authentication instanceof SamlXmlAuthentication) {
            SamlXmlAuthentication authenticationToken = (SamlXmlAuthentication)authentication;
            String realTokenXml = (String)authenticationToken.getCredentials();
            String tenant = tenantResolver.resolveTenantFromToken(realTokenXml);
            SamlToken samlToken = samlTokenExtractor.extractSamlToken(realTokenXml, tenant);
            ISamlToken token = new SamlTokenWrapper(samlToken, tenant);
            // Applies the same delegation test as the SamlAuthenticationToken branch, after
            // parsing the XML exactly as authenticate does.
            if( !token.isDelegatedFor(tokenService.getSolutionPrincipalId()) ) {
                token = tokenService.acquireActAsToken(token);
            }
            return createDelegateSamlAuthentication(token, token.getTenant(), (SamlToken)token.getSamlToken(), false);
        }
        return samlAuthenticationToken;
    }

    /**
     * Builds the identity, rights and authorities entirely from the act-as token, and keeps the
     * caller's original token inside the VSOUser.
     */
    private SamlAuthenticationToken createDelegateSamlAuthentication(IUserToken token, String tenant, SamlToken actAsToken, boolean skipDelegationChainVerification) {
        LdapUser ldapUser = createLdapUser(actAsToken);
        VSOUser.Rights rights = calculateRights(actAsToken, skipDelegationChainVerification);

        List<GrantedAuthority> authorities = userAuthorities(actAsToken);
        // The VSOUser domain comes from the act-as token's subject, not from the original token.
        VSOUser user = new VSOUser(ldapUser, token, rights, actAsToken.getSubject().getDomain());

        // The principal is a username-password style wrapper around the act-as token, with that
        // same act-as token also set as its delegate so later calls can present it.
        SamlUsernamePasswordTokenWrapper suptw = new SamlUsernamePasswordTokenWrapper(actAsToken, tenant, user);
        suptw.setDelegateToken( new SamlTokenWrapper(actAsToken, tenant) );

        SamlAuthenticationToken samlAuthenticationToken = new SamlAuthenticationToken(suptw, authorities);
        samlAuthenticationToken.setVSOUser(user);
        return samlAuthenticationToken;
    }

    /**
     * Reads rights, authorities and LDAP identity from samlToken, always with the delegation chain
     * check enabled. inputToken goes into the VSOUser and token becomes the principal; for a
     * SamlAuthenticationToken these are the same wrapper.
     */
    private SamlAuthenticationToken createSamlAuthentication(SamlToken samlToken, IUserToken inputToken, SamlTokenWrapper token) {
        VSOUser.Rights rights = calculateRights(samlToken, false);
        List<GrantedAuthority> result = userAuthorities(samlToken);
        LdapUser ldapUser = createLdapUser(samlToken);
        VSOUser user = new VSOUser(ldapUser, inputToken, rights, samlToken.getSubject().getDomain());
        SamlAuthenticationToken samlAuthenticationToken = new SamlAuthenticationToken(token, result);
        samlAuthenticationToken.setVSOUser(user);
        return samlAuthenticationToken;
    }

    private LdapUser createLdapUser(SamlToken samlToken) {
        ILdapFactory ldapFactory = new LdapFactoryStub();
        LdapUser user = new LdapUser(ldapFactory);
        Properties prop = new Properties();
        prop.setProperty("dn",
            samlToken.getSubject().getDomain() + "\\" + samlToken.getSubject().getName());
        prop.setProperty("cn", samlToken.getSubject().getName());
        prop.setProperty("description", samlToken.getSubject().getName());
        prop.setProperty("displayName", samlToken.getSubject().getName());
        prop.setProperty("userPrincipalName", samlToken.getSubject().getName() + '@' + samlToken.getSubject().getDomain());
        user.initWithProperties(prop);
        List<PrincipalId> groupList = samlToken.getGroupList();
        // Adds one in-memory group per group-list entry, in list order and without removing
        // duplicates; an empty list leaves the user with no groups.
        for (PrincipalId principalId : groupList) {
            LdapGroup group = new LdapGroup(ldapFactory);
            Properties gprop = new Properties();
            gprop.setProperty("dn",
                    principalId.getDomain() + "\\" + principalId.getName());
            gprop.setProperty("cn", principalId.getName());
            gprop.setProperty("description", principalId.getName());
            gprop.setProperty("displayName", principalId.getName());
            group.initWithProperties(gprop);
            user.addGroup(group);
        }
        return user;
    }

    /**
     * Starts at USER and moves to ADMINISTRATOR on the first group equal to the admin group. For
     * example, groups [A, B] with admin group B gives ADMINISTRATOR and the loop stops at B.
     */
    private VSOUser.Rights calculateRights(SamlToken samlToken, boolean skipDelegationChainVerification) {
        VSOUser.Rights rights = VSOUser.Rights.USER;
        List<PrincipalId> groups = samlToken.getGroupList();
        for (PrincipalId principalId : groups) {
            if (vcoAdminGroupPrincipalId.equals(principalId)) {
                rights = VSOUser.Rights.ADMINISTRATOR;
                break;
            }
        }

        // When verification is skipped, group membership alone decides the result.
        if( skipDelegationChainVerification ) {
            return rights;
        }

        // An override can only be ADMINISTRATOR, so this step may raise USER to ADMINISTRATOR but
        // never lowers a right.
        VSOUser.Rights overrides = overrideFromSecurityChain(samlToken);
        if( overrides != null ) {
            rights = overrides;
        }
        return rights;
    }

    /**
     * Returns ADMINISTRATOR or null, and never USER. A null verifier always yields null.
     */
    private VSOUser.Rights overrideFromSecurityChain(SamlToken token) {
        if( delegationChainVerifier == null ) {
            return null;
        }

        // Solution tokens are first checked against the component registry owners by subject. A
        // non-solution token, or a solution token that fails that check, still gets the isTrusted
        // test.
        if( token.isSolution() ) {
            if( delegationChainVerifier.checkComponentRegistryOwners(token.getSubject()) ) {
                return VSOUser.Rights.ADMINISTRATOR;
            }
        }

        if( delegationChainVerifier.isTrusted(token) ) {
            return VSOUser.Rights.ADMINISTRATOR;
        }

        return null;
    }

    /**
     * Makes one authority per group, using only the group name, so groups with the same name in
     * different domains produce equal authorities. The list keeps the group order and is empty
     * when the token has no groups.
     */
    private List<GrantedAuthority> userAuthorities(SamlToken samlToken) {
        List<PrincipalId> groups = samlToken.getGroupList();
        List<GrantedAuthority> result = new ArrayList<GrantedAuthority>(groups.size());
        for (PrincipalId principalId : groups) {
            result.add(new SimpleGrantedAuthority(principalId.getName()));
        }
        return result;
    }

    public boolean supports(Class<?> authentication) {
        // Matches the type check at the top of authenticate, so any class supported here passes
        // that check.
        return (AbstractVcoUserAuthenticationToken.class.isAssignableFrom(authentication) || SamlXmlAuthentication.class.isAssignableFrom(authentication));
    }

    /**
     * Satisfies ILdapFactory just enough for LdapUser and LdapGroup to be built from properties.
     * Directory access methods throw UnsupportedOperationException, while the attribute-name
     * getters return fixed names.
     */
    private static class LdapFactoryStub implements ILdapFactory {
        public URI[] getLdapUri() {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public String getFormattedNamesapce(String basePattern) {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public void reloadElement(LdapElement element) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public DunesQueryResult searchElements(String tenantId, DunesQuery query) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapElement findLdapElement(String tenanId, InitialLdapContext context, String fullName) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapElement findElement(String tenantId, String fullName) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapUser findUser(String tenantId, String fullName) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapGroup findGroup(String tenantId, String fullName) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapUser loginUser(String tenantId, String username, char[] password) throws NamingException, LdapAuthenticationException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public void disconnect() throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public LdapDomain getRootDomain(String tenantId) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public void invalidate() throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public boolean hasUsers() {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public void setRequestTimeout(int requestTimeout) {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }


        public int getRequestTimeout() {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public ILdapFactory connect(Properties props) {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        /**
         * These getters return fixed attribute and object class names, so LDAP elements built here
         * use the same names on every call.
         */
        public String getUserObjectClass() {
            return "user";
        }

        public String getGroupObjectClass() {
            return "group";
        }

        public String getMemberTag() {
            return "member";
        }

        public String getMemberOfTag() {
            return "memberOf";
        }

        public String getMemberAttrValueTag() {
            return "dn";
        }

        public String getDomainObjectClass() {
            return "domain";
        }

        public String getComputerObjectClass() {
            return "computer";
        }

        public String getOuObjectClass() {
            return "organizationalUnit";
        }

        public String getContainerObjectClass() {
            return "container";
        }

        public String getDomainIdTag() {
            return "dc";
        }

        public String getGroupNameTag() {
            return "name";
        }

        public String getUserNameTag() {
            return "displayName";
        }

        public String getMailTag() {
            return "mail";
        }

        public String getUserIdTag() {
            return "uid";
        }

        public String getCnTag() {
            return "cn";
        }

        public String getDescriptionTag() {
            return "description";
        }

        public String getPartId() {
            // Returns a filter template in which each $INPUT marker stands for the text to be
            // matched.
            return "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
        }

        /**
         * Every custom getter from here on returns an empty string, and the custom attribute list
         * is empty.
         */
        public String getCustomUserObjectClass() {
            return "";
        }

        public String getCustomGroupObjectClass() {
            return "";
        }

        public String getCustomMemberTag() {
            return "";
        }

        public String getCustomMemberOfTag() {
            return "";
        }

        public String getCustomMemberAttrValueTag() {
            return "";
        }

        public String getCustomDomainObjectClass() {
            return "";
        }

        public String getCustomComputerObjectClass() {
            return "";
        }

        public String getCustomOuObjectClass() {
            return "";
        }

        public String getCustomContainerObjectClass() {
            return "";
        }

        public String getCustomDomainIdTag() {
            return "";
        }

        public String getCustomGroupNameTag() {
            return "";
        }

        public String getCustomUserNameTag() {
            return "";
        }

        public String getCustomMailTag() {
            return "";
        }

        public String getCustomUserIdTag() {
            return "";
        }

        public String getCustomCnTag() {
            return "";
        }

        public String getCustomDescriptionTag() {
            return "";
        }

        public String getCustomIdPart() {
            return "";
        }

        public String[] getCustomLdapUsedAttributes() {
            return new String[0];
        }

        /**
         * Reports a fixed software label, since this factory never connects to a real directory.
         */
        public String getM_ldapSoftware() {
            return "Fake";
        }

        /**
         * Attribute lookup by name also throws, so any code path that needs live attributes fails
         * on objects built by this factory.
         */
        public Attributes getElementAttributes(String name) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

        public DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException {
            throw new UnsupportedOperationException("Not implemented yet!!!");
        }

    }
}
