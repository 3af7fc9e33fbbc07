// Stand-in for the platform library's SSO URL helper: the admin URL of a tenant on an SSO host.
package com.vmware.vcac.platform.security.support;

import java.net.URI;

public class WebssoUrlConstants {

    /** host is "host:port" or a URL whose scheme and authority are kept. */
    public static URI buildAdminSsoURL(String host, String tenant) {
        URI base = URI.create(host.contains("://") ? host : "https://" + host);
        return URI.create(base.getScheme() + "://" + base.getRawAuthority() + "/sso-adminserver/sdk/" + tenant);
    }
}
