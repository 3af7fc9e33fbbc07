package com.vmware.o11n.security.sso.admin;

/**
 * A principal name typed in a search, with the domain it names if any.
 */
public class SearchedPrincipalId {

    private final String name;
    private final String domain;

    private SearchedPrincipalId(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    /**
     * Reads "domain\name" (split at the first backslash), "name@domain" (split at the last '@') or
     * a bare name, whose domain is null.
     */
    public static SearchedPrincipalId createFromString(String text) {
        if (text == null) {
            return new SearchedPrincipalId(null, null);
        }
        int backslash = text.indexOf('\\');
        if (backslash >= 0) {
            return new SearchedPrincipalId(text.substring(backslash + 1), text.substring(0, backslash));
        }
        int at = text.lastIndexOf('@');
        if (at >= 0) {
            return new SearchedPrincipalId(text.substring(0, at), text.substring(at + 1));
        }
        return new SearchedPrincipalId(text, null);
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }
}
