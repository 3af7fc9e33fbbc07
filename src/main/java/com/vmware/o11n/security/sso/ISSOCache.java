/*
 * Declares what callers need from the SSO cache: the admin client factory, the system domain name
 * and the solution principal name, plus shared lease and refresh intervals.
 */
package com.vmware.o11n.security.sso;

import com.vmware.vim.sso.admin.client.AdminClientFactory;

public interface ISSOCache
{
   /**
    * All intervals are in milliseconds, for example 1000 * 60 * 20 = 1,200,000.
    */
   public static final int DEFAULT_LEASE_TIME = 1000 * 60 * 20; // 20 minutes
   public static final int EXTENDED_LEASE_TIME = 1000 * 60 * 60; // 1 hour
   public static final int AUTO_REFRESH_ROLES_TIME_MILLIS = 1000 * 60 * 10; // 10 minutes
   public static final int AUTO_REFRESH_REMOTE_CERTIFICATES_TIME_MILLIS = 1000 * 60 * 10; // 10 minutes

   public AdminClientFactory getAdminClientFactory();
   public String getSystemDomainName();
   public String getSSOSolutionPrincipalUPNFormatted();
   public String getSSOSolutionPrincipal();
}
