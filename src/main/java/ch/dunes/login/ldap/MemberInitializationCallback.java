package ch.dunes.login.ldap;

import java.util.List;

/**
 * Loads the members of one directory element into a list, on behalf of an
 * LdapElementMemberCollection.
 */
public interface MemberInitializationCallback<T> {

    void populate(List<T> list, String tenant, String name, String domain) throws Exception;
}
