package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The members of one directory element, loaded through the callback on first use. A failed load
 * is tried again on the next use. The callback is not serialized: a copy that was never loaded
 * stays empty.
 */
public class LdapElementMemberCollection<T> extends AbstractCollection<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tenant;
    private final String name;
    private final String domain;
    private final transient MemberInitializationCallback<T> callback;
    private List<T> members;

    public LdapElementMemberCollection(String tenant, String name, String domain,
            MemberInitializationCallback<T> callback) {
        this.tenant = tenant;
        this.name = name;
        this.domain = domain;
        this.callback = callback;
    }

    @Override
    public Iterator<T> iterator() {
        return members().iterator();
    }

    @Override
    public int size() {
        return members().size();
    }

    private synchronized List<T> members() {
        if (members == null) {
            List<T> loaded = new ArrayList<T>();
            if (callback != null) {
                try {
                    callback.populate(loaded, tenant, name, domain);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException("Cannot load the members of " + domain + "\\" + name + " in tenant "
                            + tenant + ": " + e.getMessage(), e);
                }
            }
            members = loaded;
        }
        return members;
    }
}
