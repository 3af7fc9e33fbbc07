/*
 * Bridges SSO SAML tokens into Spring Security: it turns user tokens of several shapes into
 * SamlAuthenticationToken objects, parses SAML XML from request headers through parser classes
 * reached by reflection, and checks that a delegate token names the same subject as the current
 * SAML authentication. Tenant lookup and XML parsing go to the injected TenantResolver and
 * SamlTokenExtractor, so both fields must be set before any parsing method runs. Parsing and
 * matching failures reach callers as BadCredentialsException. Expiry checks extend each token's
 * lifetime by the configured clock tolerance.
 */
package com.vmware.o11n.security.services;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.login.DelegateSamlToken;
import ch.dunes.login.SamlXmlToken;
import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SSOSettings;
import com.vmware.o11n.security.sso.admin.SsoLdapFactory;
import com.vmware.o11n.security.sso.support.VcoHttpServletRequestWrapper;
import com.vmware.o11n.security.support.SamlTokenXmlConverter;
import com.vmware.vcac.authentication.http.SamlAuthenticationException;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.util.ObjectUtils;

public class SsoRuntimeService implements ISsoRuntimeService {

   /**
    * Supplies the clock tolerance in seconds that hasExpired adds to a token's expiry.
    */
   private SSOSettings ssoSettings;
   /**
    * Handed to each LDAP factory built by createSsoLdapFactory.
    */
   private SSOCache ssoCache;
   /**
    * Field-injected after construction, so it is still null inside the constructor; it finds the
    * tenant of an XML token before that token is parsed.
    */
   @Autowired
   private TenantResolver tenantResolver;
   @Autowired
   private SamlTokenExtractor samlTokenExtractor;

   public SsoRuntimeService(SSOCache ssoCache, SSOSettings ssoSettings) {
      this.ssoCache = ssoCache;
      this.ssoSettings = ssoSettings;
   }

   /**
    * Accepts the same two types that createAuthenticationObjectFromToken handles; checking here
    * first avoids the null that method returns for anything else.
    */
   public boolean canAuthenticateWithToken(IUserToken userToken) {
      return (userToken instanceof SamlTokenWrapper) || (userToken instanceof ISamlToken);
   }

   public Authentication createAuthenticationObjectFromToken(IUserToken userToken) {
      // Stays null for any token that is neither a SamlTokenWrapper nor an ISamlToken.
      Authentication token = null;
      if (userToken instanceof SamlTokenWrapper) {
         token = new SamlAuthenticationToken((SamlTokenWrapper)userToken);
      } else if (userToken instanceof ISamlToken) {
         SamlTokenWrapper wrapper = null;
         // An XML token must carry its SAML as a String; the converter resolves the tenant itself,
         // so no tenant is read from the token here.
         if (userToken instanceof SamlXmlToken) {
            String saml = (String)((ISamlToken)userToken).getSamlToken();
            SamlTokenXmlConverter converter = new SamlTokenXmlConverter(tenantResolver, samlTokenExtractor);
            wrapper = (SamlTokenWrapper)converter.read(saml);
         } else {
            Object objSaml = ((ISamlToken)userToken).getSamlToken();
            // The tenant is used only when the payload is already a parsed SamlToken; a String
            // payload gets its tenant from the converter.
            String tenant = ((ISamlToken)userToken).getTenant();
            if (objSaml instanceof String) {
               SamlTokenXmlConverter converter = new SamlTokenXmlConverter(tenantResolver, samlTokenExtractor);
               wrapper = (SamlTokenWrapper)converter.read((String)objSaml);
            } else if (objSaml instanceof SamlToken) {
               wrapper = new SamlTokenWrapper((SamlToken)objSaml, tenant);
            } else {
               // Any other payload, including null, is rejected here.
               throw new RuntimeException("Unrecognizable token type " + objSaml);
            }
         }
         token = new SamlAuthenticationToken(wrapper);
      }
      return token;
   }

   public boolean hasExpired(ISamlToken token) {
      // The payload must already be a parsed SamlToken; a String payload fails this cast.
      SamlToken samlToken = (SamlToken)token.getSamlToken();
      // The tolerance delays expiry: a token expiring at E ms with a tolerance of 30 seconds
      // counts as expired only once now passes E + 30000.
      long effectiveExpirationTime = samlToken.getExpirationTime().getTime() + this.ssoSettings.getClockTolerance() * 1000;
      return effectiveExpirationTime < System.currentTimeMillis();
   }

   public ISamlToken getTokenFromVcoUserToken(IUserToken vcoUserToken) {
      // Only SamlAuthenticationToken inputs yield a token; every other input returns null.
      if (vcoUserToken instanceof SamlAuthenticationToken) {
         SamlTokenWrapper samlTokenWrapper = (SamlTokenWrapper)((SamlAuthenticationToken)vcoUserToken).getToken();
         // When the wrapper also carries a delegate, the delegate is returned instead of the
         // wrapper.
         if (DelegatableUserToken.class.isInstance(samlTokenWrapper)) {
            return (ISamlToken)((DelegatableUserToken)samlTokenWrapper).getDelegateToken();
         } else {
            return samlTokenWrapper;
         }
      } else {
         return null;
      }
   }

   public ILdapFactory createSsoLdapFactory() {
      return new SsoLdapFactory(this.ssoCache);
   }

   public DelegateSamlToken extractDelegateToken(String samlTokenXml, Authentication existingAuth) {
      try {
         // A delegate can only be checked against an existing SAML authentication, whose subject
         // it must match.
         if (!(existingAuth instanceof SamlAuthenticationToken)) {
            throw new InsufficientAuthenticationException("Delegate doesn't match with HoK token!");
         }
         String tenant = this.tenantResolver.resolveTenantFromToken(samlTokenXml);
         SamlToken token = this.samlTokenExtractor.extractSamlToken(samlTokenXml, tenant);
         SamlAuthenticationToken authenticationToken = (SamlAuthenticationToken)existingAuth;
         PrincipalId principal = ((SamlTokenWrapper)authenticationToken.getToken()).getSamlToken().getSubject();
         PrincipalId delegatePrincipal = token.getSubject();

         // nullSafeEquals treats two null subjects as equal; any other difference rejects the
         // delegate.
         if (!ObjectUtils.nullSafeEquals(principal, delegatePrincipal)) {
            throw new InsufficientAuthenticationException("Delegate doesn't match with HoK token!");
         }

         return new DelegateSamlToken(null, new SamlTokenWrapper(token, tenant));
      } catch (Exception e) {
         throw new BadCredentialsException(e.getMessage(), e);
      }
   }

   /**
    * Reads SSO authorization headers in four steps: the header parser yields a token object, its
    * SAML XML is read out, the tenant is resolved from that XML, and the XML is parsed for that
    * tenant.
    */
   public AbstractAuthenticationToken extractToken(String[] headers) {
      String tenant;
      SamlToken samlToken;
      try {
         // The SSO HTTP token classes are not public, so they are reached via reflection
         Class tokenFormatterClass = Class.forName("com.vmware.vim.sso.http.impl.TokenFormatter");
         Method newInstanceMethod = tokenFormatterClass.getDeclaredMethod("newInstance");
         newInstanceMethod.setAccessible(true);
         // newInstance is static, so it is invoked with a null target.
         Object tokenFormatter = newInstanceMethod.invoke(null);

         Method parseMethod = tokenFormatterClass.getDeclaredMethod("parse", new Class[] {String[].class});
         parseMethod.setAccessible(true);
         Object token = parseMethod.invoke(tokenFormatter, new Object[] {headers});

         Class tokenClass = Class.forName("com.vmware.vim.sso.http.impl.Token");
         Method samlTokenMethod = tokenClass.getDeclaredMethod("samlToken");
         samlTokenMethod.setAccessible(true);
         String samlTokenXml = (String)samlTokenMethod.invoke(token);
         tenant = this.tenantResolver.resolveTenantFromToken(samlTokenXml);
         samlToken = this.samlTokenExtractor.extractSamlToken(samlTokenXml, tenant);
      } catch (AuthException e) {
         throw new BadCredentialsException(e.getMessage(), e);
      } catch (IllegalArgumentException e) {
         throw new BadCredentialsException(e.getMessage(), e);
      } catch (IllegalStateException e) {
         throw new BadCredentialsException(e.getMessage(), e);
      } catch (SamlAuthenticationException e) {
         throw new BadCredentialsException(e.getMessage(), e);
      } catch (InvocationTargetException e) {
         // The header parser's own AuthException arrives wrapped by the reflective call.
         throw new BadCredentialsException(e.getCause().getMessage(), e.getCause());
      } catch (Exception e) {
         // Other failures, such as a reflective class or method that cannot be found or accessed,
         // are not credential problems and are rethrown unchecked.
         throw new RuntimeException(e);
      }
      return new SamlAuthenticationToken(new SamlTokenWrapper(samlToken, tenant));
   }

   public HttpServletRequestWrapper wrapRequest(HttpServletRequest req) {
      return new VcoHttpServletRequestWrapper(req);
   }

   /**
    * A SystemError cause with a reason supplies that reason. A RuntimeFault cause with a fault
    * cause is unwrapped recursively through it. Otherwise t's own message is returned, which may
    * be null.
    */
   public String getFaultMessage(Throwable t) {
      String message = t.getMessage();
      // Only the direct cause is inspected; a SystemError with a null reason falls back to t's
      // message and never reaches the RuntimeFault branch.
      if (t.getCause() instanceof SystemError) {
         SystemError se = (SystemError)t.getCause();
         if (se.getReason() != null)
            return se.getReason();
      }
      else if (t.getCause() instanceof RuntimeFault) {
         RuntimeFault rf = (RuntimeFault)t.getCause();
         if (rf.getFaultCause() != null)
            return getFaultMessage(rf.getFaultCause());
      }
      return message;
   }
}
