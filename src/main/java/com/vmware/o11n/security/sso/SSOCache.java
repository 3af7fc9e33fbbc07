/*
 * Caches SSO administration objects per tenant so that repeated lookups neither rebuild clients
 * nor reacquire tokens. Each value sits in a TemporalVariable that recomputes through newValue
 * when isExpired reports true. Domain lists come from the tenant's admin client. That client is
 * built from a per-tenant factory and the tenant's solution token, which comes from the token
 * service adaptor. setTokenServiceAdaptor must therefore be called before any solution token or
 * admin client is requested. invalidateAllCaches drops only the per-tenant maps.
 */
package com.vmware.o11n.security.sso;

import ch.dunes.io.FileTimestampHelper;
import ch.dunes.util.VSOPathConstants;

import com.vmware.o11n.security.JSSECACertsCache;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.o11n.security.sso.admin.SSOAdminHelper;
import com.vmware.o11n.security.util.TemporalVariable;
import com.vmware.vim.sso.admin.Domain;
import com.vmware.vim.sso.admin.IdentitySource;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.IdentitySources;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOCache implements ISSOCache {

   protected final Logger log = LoggerFactory.getLogger(SSOCache.class);
   private SSOSettings ssoSettings;
   /**
    * Filled on first use from the default tenant and then kept for the life of the cache;
    * invalidateAllCaches does not reset it.
    */
   private volatile String systemDomainName = null;
   /**
    * Cached the same way as systemDomainName and also kept across invalidateAllCaches.
    */
   private volatile String localosDomainName = null;
   /**
    * Tracks the SSO properties file so that values cached before its latest change count as
    * expired.
    */
   private FileTimestampHelper ssoPropertiesLastModifiedTime = new FileTimestampHelper(
         new File(VSOPathConstants.getSSOPropertyFileName()));
   private SsoTokenServiceAdaptor tokenService;

   public SSOCache(SSOSettings ssoSettings) {
      super();
      this.ssoSettings = ssoSettings;
   }

   /**
    * Refreshes before reading, so each expiry check sees the file's current modification time.
    */
   private long getSSOPropertiesLastModifiedTime(){
      ssoPropertiesLastModifiedTime.refresh();
      return ssoPropertiesLastModifiedTime.getLastModified();
   }

   /**
    * Base class for values that must be rebuilt whenever SSO configuration or trust material
    * changes, not only when their lease ends.
    */
   abstract class TemporalVariableLimited<T> extends TemporalVariable<T> {

      public TemporalVariableLimited(long timeout) {
         super(timeout);
      }

      // this class will report [true] for isExpired if ssoProperties was
      // modified or trusted certs or the SSO keystore were updated.
      @Override
      public boolean isExpired() {
         if (super.isExpired()) {
            return true;
         }
         // The value is kept only if it is strictly newer than all three timestamps: a
         // lastNewValueReturnedAt of 1000 against a properties file time of 1500 gives expired,
         // and equal times also give expired.
         if (lastNewValueReturnedAt>getSSOPropertiesLastModifiedTime() &&
             lastNewValueReturnedAt>JSSECACertsCache.getInstance().getLastModifiedTime() &&
             lastNewValueReturnedAt>SSOKeystoreCache.getInstance().getLastModifiedTime()
         ){
            return false;
         }else{
            return true;
         }
      }
   }

   // SSO tenants caches
   private Map<String, TemporalVariable<List<Domain>>> tenantToDomains = new ConcurrentHashMap<String, TemporalVariable<List<Domain>>>();
   /**
    * Per-tenant factories built from each tenant's admin URL, leased for EXTENDED_LEASE_TIME.
    */
   private Map<String, TemporalVariable<AdminClientFactory>> tenantToAdminClientFactory = new ConcurrentHashMap<String, TemporalVariable<AdminClientFactory>>();
   private Map<String, TemporalVariable<AdminClient>> tenantToAdminClient = new ConcurrentHashMap<String, TemporalVariable<AdminClient>>();
   /**
    * Per-tenant solution tokens, renewed shortly before each token's own expiry.
    */
   private Map<String, TemporalVariable<SamlToken>> tenantToVcoSolutionToken = new ConcurrentHashMap<String, TemporalVariable<SamlToken>>();
   /**
    * The default tenant is read from settings and held under a DEFAULT_LEASE_TIME lease.
    */
   private TemporalVariable<String> defaultTenantVar = new TemporalVariable<String>(DEFAULT_LEASE_TIME) {
      @Override public String newValue() {
         return SSOCache.this.ssoSettings.getDefaultTenant();
      }
   };
   // this variable renews itself when the admin URI changes, the SSO properties file changes or trusted certs or the SSO keystore were modified
   private TemporalVariableLimited<AdminClientFactory> adminClientFactory =
         new TemporalVariableLimited<AdminClientFactory>(-1L) {
            // Kept so that isExpired can compare it with the URI currently configured; it is null
            // until newValue first records one.
            private URI adminURI;
            @Override public AdminClientFactory newValue() {
               try {
                  adminURI = SSOCache.this.ssoSettings.getAdminURI();
                  // adminURI is recorded before the factory is built, so a later URI change is
                  // detected even if building fails.
                  return SSOAdminHelper.initAdminClientFacotry(adminURI);
               }
               catch (URISyntaxException e) {
                  SSOCache.this.log.error("" + e, e);
                  // A malformed URI yields a null factory; isExpired also returns true on that
                  // error, so the next get retries.
                  return null;
               }
            }
            @Override public boolean isExpired() {
               // Forces the first load, and a reload whenever newValue failed before recording a
               // URI.
               if (null == adminURI) {
                  return true;
               }
               if (super.isExpired()) {
                  return true;
               }
               try {
                  // Any change of the configured admin URI renews the factory on the next get.
                  return !adminURI.equals(SSOCache.this.ssoSettings.getAdminURI());
               }
               catch (URISyntaxException e) {
                  SSOCache.this.log.error("" + e, e);
                  return true;
               }
            }
         };

   /*
    * Gets admin client for default tenant
    */
   public AdminClient getAdminClient(){
      return getAdminClient(defaultTenantVar.get());
   }
   /*
    * Gets admin client for selected tenant
    */
   public AdminClient getAdminClient(String tenant) {
      // tenant must be non-null, because ConcurrentHashMap rejects null keys.
      TemporalVariable<AdminClient> adminClientVar = this.tenantToAdminClient.get(tenant);
      if (adminClientVar==null){
         // The client is built lazily from the tenant's factory and solution token; any failure is
         // rethrown unchecked out of get.
         adminClientVar = new TemporalVariable<AdminClient>(DEFAULT_LEASE_TIME) {
            @Override public AdminClient newValue() {
               try {
                  AdminClientFactory factory = SSOCache.this.getOrCreateAdminClientFactory(tenant);
                  return SSOAdminHelper.initAdminClient(factory, SSOCache.this.getVcoSolutionToken(tenant));
               }
               catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         };
         this.tenantToAdminClient.put(tenant, adminClientVar);
      }
      return adminClientVar.get();
   }
   /*
    * Gets SAML token for vCO SSO solution user for given tenant
    */
   public SamlToken getVcoSolutionToken(String tenant) {
      TemporalVariable<SamlToken> samlTokenVariable = this.tenantToVcoSolutionToken.get(tenant);
      if (samlTokenVariable == null){
         // Renewal follows the token's own expiry, which the isExpired override below checks.
         samlTokenVariable = new TemporalVariable<SamlToken>(-1L) {
            @Override public SamlToken newValue() {
               try {
                  // The token is acquired for this tenant and requires setTokenServiceAdaptor to
                  // have been called first.
                  return (SamlToken)SSOCache.this.tokenService.acquireSolutionToken(tenant).getSamlToken();
               }
               catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
            @Override
            protected boolean isExpired() {
               return super.isExpired() || hasSamlTokenExpired();
            }

            private boolean hasSamlTokenExpired() {
               long effectiveExpirationTime = t.getExpirationTime().getTime() +
                   ( SSOCache.this.ssoSettings.getClockTolerance() * 1000 ); 
               // Renews one minute early: with a tolerance of 30 seconds, expiry E becomes E +
               // 30000, and the token is replaced once now passes E + 30000 - 60000 = E - 30000
               // ms.
               return effectiveExpirationTime - 1 * 60 * 1000 < System.currentTimeMillis();
            }
         };
         this.tenantToVcoSolutionToken.put(tenant, samlTokenVariable);
      }
      return samlTokenVariable.get();
   }
   private AdminClientFactory getOrCreateAdminClientFactory(String tenant) {
      TemporalVariable<AdminClientFactory> factoryVariable = this.tenantToAdminClientFactory.get(tenant);
      if (factoryVariable==null){
         factoryVariable = new TemporalVariable<AdminClientFactory>(EXTENDED_LEASE_TIME){
            @Override public AdminClientFactory newValue() {
               try {
                  // Unlike the shared adminClientFactory, this factory uses the tenant-specific
                  // admin URL and does not watch the configuration files.
                  return SSOAdminHelper.initAdminClientFacotry(new URI(ssoSettings.getAdminURL(tenant)));
               }
               catch (URISyntaxException e) {
                  throw new RuntimeException(e);
               }
            }
         };
         this.tenantToAdminClientFactory.put(tenant, factoryVariable);
      }
      return factoryVariable.get();
   }
   /*
    * Gets SAML token for vCO SSO solution user for default tenant
    */
   public SamlToken getVcoSolutionToken() {
      // Reads the default tenant straight from settings rather than from defaultTenantVar, so it
      // does not wait for that variable's lease to end.
      return getVcoSolutionToken(ssoSettings.getDefaultTenant());
   }

   /*
    * Get system domain of default tenant
    */
   public String getSystemDomainName() {
      // The first non-null answer is kept for the cache's lifetime; a null answer is fetched again
      // on the next call.
      if (this.systemDomainName == null) {
         AdminClient client = getAdminClient(); // get admin client from default tenant
         this.systemDomainName = client.getIdentitySourceManagement().getSystemDomainName();
      }
      return this.systemDomainName;
   }
   /*
    * Get localOS domain of default tenant
    */
   public String getLocalosDomainName() {
      try {
         // A null IdentitySources result is not cached, so later calls retry. Any exception is
         // rethrown unchecked.
         if (this.localosDomainName == null) {
            AdminClient client = getAdminClient();
            IdentitySources identitySources = client.getIdentitySourceManagement().get();
            if (identitySources==null){
               return null;
            }
            this.localosDomainName = identitySources.getLocalOSDomainName();
         }
         return this.localosDomainName;
      }catch(Exception e1){
         throw new RuntimeException(e1);
      }
   }

   public AdminClientFactory getAdminClientFactory() {
      return this.adminClientFactory.get();
   }

   public String getSSOSolutionPrincipal() {
      return this.ssoSettings.getSSOSolutionPrincipal();
   }

   public String getDefaultTenant() {
      return this.defaultTenantVar.get();
   }

   public String getSSOSolutionPrincipalUPNFormatted() {
      // With the default ldap provider there is no UPN form, and null is returned.
      String auth = System.getProperty("ch.dunes.authentication.provider","ldap");
      if("ldap".equals(auth)){
         return null;
      }
      String solutionPrincipal = getSSOSolutionPrincipal();
      String systemDomain = getSystemDomainName();
      // Otherwise the result has the form principal@systemDomain; for example, principal p in
      // domain d gives p@d.
      return solutionPrincipal + '@' + systemDomain;
   }

   /*
    * Gets domains for selected tenant
    */
   public List<Domain> getDomains(final String tenant) {
      // Each tenant's list is cached for DEFAULT_LEASE_TIME.
      TemporalVariable<List<Domain>> domainsTempVariable = this.tenantToDomains.get(tenant);
      if (domainsTempVariable==null){
         domainsTempVariable = new TemporalVariable<List<Domain>>(DEFAULT_LEASE_TIME) {
            @Override public List<Domain> newValue() {
               List<Domain> domains = new ArrayList<Domain>();

               try {
                  IdentitySourceManagement isManagement = SSOCache.this.getAdminClient(tenant).getIdentitySourceManagement();
                  IdentitySources identitySourcesRoot = isManagement.get();
                  Set<IdentitySource> identitySources = identitySourcesRoot.getAll();
                  // Domains from every identity source are merged, so a domain listed by two
                  // sources appears twice.
                  for (IdentitySource idSource : identitySources) {
                     Set<Domain> idSourceDomains = idSource.getDomains();
                     domains.addAll(idSourceDomains);
                  }
               }
               catch (ServiceException e) {
                  // Only the message is kept; the ServiceException is not attached as the cause.
                  throw new RuntimeException("Error...[" + e.getMessage() + "]");
               }

               // Sorting by name gives callers a stable order, and the returned view cannot be
               // modified through it.
               Collections.sort(domains, new Comparator<Domain>() {
                  @Override
                  public int compare(Domain o1, Domain o2) {
                     return o1.getName().compareTo(o2.getName());
                  }
               });
               return Collections.unmodifiableList(domains);
            }
         };
         tenantToDomains.put(tenant, domainsTempVariable);
      }
      return domainsTempVariable.get();
   }

   /**
    * Needed for caching of solution user tokens
    * @param tokenService - basically this can be ssoTokenService
    */
   public void setTokenServiceAdaptor(SsoTokenServiceAdaptor tokenService) {
      this.tokenService = tokenService;
   }

   /**
    * Drops all per-tenant caches
    */
   public void invalidateAllCaches(){
      // The next per-tenant lookup creates a fresh variable and rebuilds its value;
      // adminClientFactory, defaultTenantVar and the two domain-name fields are left unchanged.
      this.tenantToDomains = new ConcurrentHashMap<String, TemporalVariable<List<Domain>>>();
      this.tenantToAdminClientFactory = new ConcurrentHashMap<String, TemporalVariable<AdminClientFactory>>();
      this.tenantToAdminClient = new ConcurrentHashMap<String, TemporalVariable<AdminClient>>();
      this.tenantToVcoSolutionToken = new ConcurrentHashMap<String, TemporalVariable<SamlToken>>();
   }
}
