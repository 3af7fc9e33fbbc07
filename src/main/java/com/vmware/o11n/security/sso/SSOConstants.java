/*
 * Names the property keys for SSO settings: service URLs, administrator group name, domain and
 * tenant, token lifetime and renew count, clock tolerance, the default tenant and the act-as token
 * switch.
 */
package com.vmware.o11n.security.sso;

public final class SSOConstants {

   public static final String COM_VMWARE_O11N_SSO_STS_URL = "com.vmware.o11n.sso.sts.url";
   public static final String COM_VMWARE_O11N_SSO_ADMIN_URL = "com.vmware.o11n.sso.admin.url";

   public static final String COM_VMWARE_O11N_SSO_ADMIN_GROUP_DOMAIN = "com.vmware.o11n.sso.admin.group.domain";
   public static final String COM_VMWARE_O11N_SSO_ADMIN_GROUP_NAME = "com.vmware.o11n.sso.admin.group.name";
   public static final String COM_VMWARE_O11N_SSO_TOKEN_LIFETIME = "com.vmware.o11n.sso.token.lifetime";
   public static final String COM_VMWARE_O11N_SSO_TOKEN_RENEW_COUNT = "com.vmware.o11n.sso.token.renew.count";
   public static final String COM_VMWARE_O11N_SSO_CLOCK_TOLERANCE_SEC = "com.vmware.o11n.sso.clock.tolerance.sec";
   public static final String COM_VMWARE_O11N_SSO_REQUIRE_ALWAYS_ACT_AS_VCO_TOKEN = "com.vmware.o11n.sso.require.always.act-as-vco.token";
   public static final String COM_VMWARE_O11N_SSO_ADMIN_GROUP_TENANT = "com.vmware.o11n.sso.admin.group.tenant";
   public static final String COM_VMWARE_O11N_SSO_DEFAULT_TENANT = "com.vmware.o11n.sso.default.tenant";

   /**
    * The private constructor stops this holder of constants from being instantiated.
    */
   private SSOConstants() {}
}
