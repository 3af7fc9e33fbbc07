/*
 * Declares lookups for token-service and admin URLs, optionally per tenant.
 */
package com.vmware.o11n.security.services;

public interface ISSOServiceEndPoint {
    String getSTSURL();

    String getAdminURL();

    String getSTSURL(String tenant);

    String getAdminURL(String tenant);

}
