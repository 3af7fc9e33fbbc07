/*
 * A directory domain entry, adding nothing to LdapElement beyond its type.
 */
package ch.dunes.login.ldap;

public class LdapDomain extends LdapElement {

    private static final long serialVersionUID = 1L;

    public LdapDomain(ILdapFactory factory) {
        super(factory);
    }
}
