package ch.dunes.login.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class LdapUser extends LdapElement {

    private static final long serialVersionUID = 1L;

    private final Collection<LdapGroup> parents;
    private final Collection<LdapGroup> allParents;
    private String userPrincipalName;
    private String displayName;

    /**
     * A user whose groups are given through addGroup.
     */
    public LdapUser(ILdapFactory factory) {
        this(factory, new ArrayList<LdapGroup>(), new ArrayList<LdapGroup>());
    }

    public LdapUser(ILdapFactory factory, Collection<LdapGroup> parents, Collection<LdapGroup> allParents) {
        super(factory);
        this.parents = parents;
        this.allParents = allParents;
    }

    /**
     * Also reads "userPrincipalName" and the display name under the factory's user name tag.
     */
    @Override
    public void initWithProperties(Properties props) {
        super.initWithProperties(props);
        userPrincipalName = props.getProperty("userPrincipalName");
        displayName = props.getProperty(factory.getUserNameTag());
    }

    /**
     * Adds a direct parent group, which is among all the parent groups as well.
     */
    public void addGroup(LdapGroup group) {
        parents.add(group);
        allParents.add(group);
    }

    public Collection<LdapGroup> getParents() {
        return parents;
    }

    public Collection<LdapGroup> getAllParents() {
        return allParents;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
