package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.Properties;

/**
 * An entry of a directory. Its values are read once, in initWithProperties, under the attribute
 * names of its factory; the factory itself is not serialized.
 */
public abstract class LdapElement implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final transient ILdapFactory factory;

    private String distinguishedName;
    private String tenantId;
    protected String name;
    private String email;
    private String description;

    protected LdapElement(ILdapFactory factory) {
        this.factory = factory;
    }

    /**
     * Takes "dn" and ":tenantId" as they are, and the name (cn), e-mail and description under the
     * factory's tag names.
     */
    public void initWithProperties(Properties props) {
        distinguishedName = props.getProperty("dn");
        tenantId = props.getProperty(":tenantId");
        name = props.getProperty(factory.getCnTag());
        email = props.getProperty(factory.getMailTag());
        description = props.getProperty(factory.getDescriptionTag());
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getTenantId() {
        return tenantId;
    }
}
