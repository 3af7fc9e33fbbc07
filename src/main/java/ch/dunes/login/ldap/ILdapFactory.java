/*
 * Describes a directory connection: connecting and disconnecting, per-tenant lookups and searches,
 * user login, attribute reads and writes, and the names of the object classes and attributes its
 * entries use. The elements consult the tag getters when they read their values: LdapElement uses
 * the cn, mail and description tags, LdapGroup the group name tag and LdapUser the user name tag.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * A directory of users and groups, and the attribute names under which its elements carry their
 * values.
 */
public interface ILdapFactory {

    URI[] getLdapUri();

    String getFormattedNamesapce(String basePattern);

    void reloadElement(LdapElement element) throws NamingException;

    DunesQueryResult searchElements(String tenantId, DunesQuery query) throws NamingException;

    DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException;

    /**
     * Unlike findElement, takes the InitialLdapContext to search in from the caller.
     */
    LdapElement findLdapElement(String tenantId, InitialLdapContext context, String dn) throws NamingException;

    LdapElement findElement(String tenantId, String dn) throws NamingException;

    LdapUser findUser(String tenantId, String dn) throws NamingException;

    LdapGroup findGroup(String tenantId, String dn) throws NamingException;

    LdapGroup findGroupByObjectSID(String tenantId, String objectSid) throws NamingException;

    /**
     * Refused credentials are reported as LdapAuthenticationException.
     */
    LdapUser loginUser(String tenantId, String userName, char[] password)
            throws NamingException, LdapAuthenticationException;

    /**
     * Both connect forms return an ILdapFactory and can also refuse the credentials with
     * LdapAuthenticationException.
     */
    ILdapFactory connect() throws NamingException, LdapAuthenticationException;

    ILdapFactory connect(Properties env) throws NamingException, LdapAuthenticationException;

    void disconnect() throws NamingException;

    LdapDomain getRootDomain(String tenantId) throws NamingException;

    Object getAttribute(LdapElement element, String attributeName, InitialLdapContext context)
            throws NamingException;

    void setAttribute(LdapElement element, String attributeName, Object value, InitialLdapContext context)
            throws NamingException;

    Attributes getElementAttributes(String dn) throws NamingException;

    void invalidate() throws NamingException;

    boolean hasUsers();

    void setRequestTimeout(int requestTimeout);

    int getRequestTimeout();

    String getM_ldapSoftware();

    String getUserObjectClass();

    String getGroupObjectClass();

    String getMemberTag();

    String getMemberOfTag();

    String getMemberAttrValueTag();

    String getDomainObjectClass();

    String getComputerObjectClass();

    String getOuObjectClass();

    String getContainerObjectClass();

    String getDomainIdTag();

    /**
     * LdapGroup falls back to this key when the cn tag gives no name.
     */
    String getGroupNameTag();

    /**
     * LdapUser reads its display name under this key.
     */
    String getUserNameTag();

    /**
     * LdapElement reads the e-mail under this key.
     */
    String getMailTag();

    String getUserIdTag();

    /**
     * LdapElement.initWithProperties reads the element's name under this key.
     */
    String getCnTag();

    /**
     * LdapElement reads the description under this key.
     */
    String getDescriptionTag();

    String getPartId();

    String getCustomUserObjectClass();

    String getCustomGroupObjectClass();

    String getCustomMemberTag();

    String getCustomMemberOfTag();

    String getCustomMemberAttrValueTag();

    String getCustomDomainObjectClass();

    String getCustomComputerObjectClass();

    String getCustomOuObjectClass();

    String getCustomContainerObjectClass();

    String getCustomDomainIdTag();

    String getCustomGroupNameTag();

    String getCustomUserNameTag();

    String getCustomMailTag();

    String getCustomUserIdTag();

    String getCustomCnTag();

    String getCustomDescriptionTag();

    String getCustomIdPart();

    String[] getCustomLdapUsedAttributes();
}
