/*
 * A directory group with its name and the groups and users related to it, each relation held as a
 * collection handed in or as an empty list; the getters return those collections as they are, so
 * callers see and change the live ones.
 */
package ch.dunes.login.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class LdapGroup extends LdapElement {

    private static final long serialVersionUID = 1L;

    private final Collection<LdapGroup> subgroups;
    private final Collection<LdapGroup> parents;
    private final Collection<LdapUser> users;
    private final Collection<LdapGroup> allParents;

    /**
     * A group with no known members or parents.
     */
    public LdapGroup(ILdapFactory factory) {
        // Four separate lists, so adding to one never changes another.
        this(factory, new ArrayList<LdapGroup>(), new ArrayList<LdapGroup>(), new ArrayList<LdapUser>(),
                new ArrayList<LdapGroup>());
    }

    public LdapGroup(ILdapFactory factory, Collection<LdapGroup> subgroups, Collection<LdapGroup> parents,
            Collection<LdapUser> users, Collection<LdapGroup> allParents) {
        super(factory);
        // Stored without copying; any Collection works, such as an LdapElementMemberCollection
        // that loads on first use.
        this.subgroups = subgroups;
        this.parents = parents;
        this.users = users;
        this.allParents = allParents;
    }

    /**
     * A group without a cn takes its name from the factory's group name tag.
     */
    @Override
    public void initWithProperties(Properties props) {
        super.initWithProperties(props);
        // When the group name tag is missing as well, the name stays null.
        if (name == null) {
            name = props.getProperty(factory.getGroupNameTag());
        }
    }

    public Collection<LdapGroup> getSubgroups() {
        return subgroups;
    }

    public Collection<LdapGroup> getParents() {
        return parents;
    }

    public Collection<LdapUser> getUsers() {
        return users;
    }

    public Collection<LdapGroup> getAllParents() {
        return allParents;
    }
}
