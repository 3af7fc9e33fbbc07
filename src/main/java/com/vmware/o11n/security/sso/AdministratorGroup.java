/*
 * Holds an administrator group's name, domain and tenant as an immutable value exposed through
 * IVcoAdministratorGroup; all three are fixed at construction and may be null.
 */
package com.vmware.o11n.security.sso;

import com.vmware.o11n.security.services.IVcoAdministratorGroup;

public class AdministratorGroup implements IVcoAdministratorGroup {

   private final String name;
   private final String domain;
   private final String tenant;

   public AdministratorGroup(String name, String domain, String tenant) {
      super();
      this.name = name;
      this.domain = domain;
      this.tenant = tenant;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   public String getTenant() {
      return tenant;
   }
}
