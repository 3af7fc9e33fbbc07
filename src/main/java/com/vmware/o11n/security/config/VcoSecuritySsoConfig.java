/*
 * Under the sso profile only, wires SAML token authentication on top of the shared SSOCache and
 * SSOSettings. The STS URI from the settings feeds a per-tenant IdP metadata retriever, which goes
 * into one IdPMetadataSettingManager shared by SamlTokenService and SamlTokenExtractor.
 * SamlTokenService, together with an endpoint built from the same URI, becomes the
 * SsoTokenServiceAdaptor that both the authentication provider and the validation provider wrap.
 * Two qualified certificate handles are threaded through: the solution user handle goes to the
 * token service and its configuration data, and the SSO SSL handle goes to the endpoint and the
 * metadata lookup. Calls between bean methods return container singletons, so every consumer
 * shares one adaptor, one token service and one metadata manager.
 */
package com.vmware.o11n.security.config;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.MetadataSettingsImpl;
import com.vmware.o11n.security.ISsoTokenServiceAdaptor;
import com.vmware.o11n.security.auth.AuthenticationProviderConfiguration;
import com.vmware.o11n.security.auth.IDelegateUserTokenManager;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.sso.DelegationChainVerifier;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationProvider;
import com.vmware.o11n.security.auth.sso.SamlDelegateUserTokenManager;
import com.vmware.o11n.security.auth.sso.SamlTokenValidationProvider;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.services.ISsoRuntimeService;
import com.vmware.o11n.security.services.SsoRuntimeService;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SSOSettings;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.o11n.security.support.SamlTokenXmlConverter;
import com.vmware.o11n.security.support.TokenXmlConvertionManager;
import com.vmware.o11n.security.support.UsernamePasswordTokenXmlConverter;
import com.vmware.o11n.security.support.XmlTokenConverter;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vcac.authentication.http.idp.AbstractIdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vcac.authentication.http.idp.IdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vim.sso.PrincipalId;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationProvider;

@Configuration
@Profile("sso")
@SuppressWarnings("deprecation")
public class VcoSecuritySsoConfig {

    /**
     * Optional: it stays null when no DelegationChainVerifier bean exists, and it is passed as is
     * to the SAML authentication provider.
     */
    @Autowired(required = false)
    private DelegationChainVerifier delegationChainVerifier;

    @Bean
    public ISsoRuntimeService ssoRuntimeService(SSOCache ssoCache, SSOSettings ssoSettings) {
        return new SsoRuntimeService(ssoCache, ssoSettings);
    }

    @Bean
    public AuthenticationProvider authenticationProvider(SSOCache ssoCache,
                                                         SSOSettings ssoSettings,
                                                         @Qualifier("solutionUserCertificateHandle") CertificateHandle solutionUserCertificateHandle,
                                                         @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle,
                                                         SamlTokenExtractor tokenExtractor,
                                                         TenantResolver tenantResolver) throws URISyntaxException {
        // The tokenServiceAdaptor call returns the shared adaptor singleton; the administrator
        // principal is built from the group and domain held in the settings.
        return new SamlAuthenticationProvider(tokenServiceAdaptor(ssoSettings,
                        solutionUserCertificateHandle,
                        ssoCertificateHandle),
                        new PrincipalId(ssoSettings.getVCOAdministratorGroup(), ssoSettings.getVCOAdministratorDomain()),
                        delegationChainVerifier,
                        tenantResolver,
                        tokenExtractor);
    }

    @Bean
    public IDelegateUserTokenManager delegateUserTokenManager(SSOCache ssoCache,
                                                              TenantResolver tenantResolver,
                                                              ISsoTokenServiceAdaptor tokenService,
                                                              SamlTokenExtractor samlTokenExtractor) {
        // Unlike the providers, this bean gets its token service by type injection rather than by
        // calling a bean method of this class.
        return new SamlDelegateUserTokenManager(ssoCache,
                tenantResolver,
                tokenService,
                samlTokenExtractor);
    }

    @Bean
    public SsoTokenServiceAdaptor tokenServiceAdaptor(SSOSettings ssoSettings,
                                      @Qualifier("solutionUserCertificateHandle") CertificateHandle solutionUserCertificateHandle,
                                      @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws URISyntaxException {
        URI ssoURI;
        try {
            // A malformed STS URI fails creation of this bean with an unchecked RuntimeException
            // that wraps the URISyntaxException.
            ssoURI = ssoSettings.getSTSURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        int port = ssoURI.getPort();
        if (port <= 0) {
            port = 7444;
        }
        // The endpoint takes its host from the STS URI and carries the certificate currently held
        // by the SSO SSL handle.
        SamlTokenService.SsoEndpoint ssoEndPoint =
                new SamlTokenService.SsoEndpoint(ssoURI.getHost(), port,
                        ssoCertificateHandle.getCertificate());
        // Combines the solution principal name from the settings, the shared token service and the
        // endpoint built above.
        return new SsoTokenServiceAdaptor(ssoSettings.getSSOSolutionPrincipal(),
                                          samlTokenService(ssoSettings,
                                                           solutionUserCertificateHandle,
                                                           ssoCertificateHandle), ssoEndPoint);
    }

    @Bean
    public SamlTokenService samlTokenService(SSOSettings ssoSettings,
                                             @Qualifier("solutionUserCertificateHandle") CertificateHandle solutionUserCertificateHandle,
                                             @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws URISyntaxException {
        // The token service gets IdP metadata through the shared manager, uses a token lifetime
        // given in days by the settings, and reads the solution user handle both directly and
        // through the configuration data.
        SamlTokenService service = new SamlTokenService(metadataSettingManager(ssoSettings, ssoCertificateHandle));
        service.setSolutionUserCertificateHandle(solutionUserCertificateHandle);
        service.setTokenLifetime(ssoSettings.getTokenLifeTimeInDays());
        service.setConfigurationData(configurationData(solutionUserCertificateHandle));

        return service;
    }

    @Bean
    public TokenXmlConvertionManager tokenXmlConvertionManager(SSOCache ssoCache,
                                                               TenantResolver tenantResolver,
                                                               SSOSettings ssoSettings,
                                                               @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws Exception{
        TokenXmlConvertionManager tokenXmlConvertionManager = new TokenXmlConvertionManager();
        // Converters are keyed by token class; the two username/password token classes each get
        // their own instance of the same converter type.
        Map<Class<? extends IUserToken>, XmlTokenConverter> converters = new HashMap<Class<? extends IUserToken>, XmlTokenConverter>();
        converters.put(VcoUserAuthenticationToken.class, new UsernamePasswordTokenXmlConverter());
        converters.put(UserToken.class, new UsernamePasswordTokenXmlConverter());
        // The SAML converter parses tokens with the shared extractor, so it uses the same IdP
        // metadata as the token service.
        converters.put(SamlTokenWrapper.class, new SamlTokenXmlConverter(tenantResolver,
                samlTokenExtractor(ssoSettings, ssoCertificateHandle)));
        tokenXmlConvertionManager.setConverters(converters);
        return tokenXmlConvertionManager;
    }

    @Bean
    public SamlTokenValidationProvider validationProvider(SSOCache ssoCache,
                                                          SSOSettings ssoSettings,
                                                          @Qualifier("solutionUserCertificateHandle") CertificateHandle solutionUserCertificateHandle,
                                                          @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws URISyntaxException {

        // Wraps the same adaptor instance as the authentication provider, so both check tokens
        // against one STS endpoint.
        return new SamlTokenValidationProvider(tokenServiceAdaptor(ssoSettings, solutionUserCertificateHandle, ssoCertificateHandle));
    }

    @Bean
    public AuthenticationProviderConfiguration authenticationProviderConfiguration(SSOSettings ssoSettings) {
        // Registers the provider under the name "sso" with the STS URL from the settings.
        return new AuthenticationProviderConfiguration("sso", ssoSettings.getSTSURL());
    }

    @Bean
    public SamlTokenExtractor samlTokenExtractor(SSOSettings ssoSettings,
                                                 @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws Exception {
      // Shares the single metadata manager with samlTokenService, so both resolve tenants through
      // the same retriever.
      return new SamlTokenExtractor(metadataSettingManager(ssoSettings, ssoCertificateHandle));
    }

    @Bean
    public IdPMetadataSettingManager metadataSettingManager(SSOSettings ssoSettings,
                                                            @Qualifier("ssoSslCertificateHandle") CertificateHandle ssoCertificateHandle) throws URISyntaxException {
      // Pairs the default metadata settings with the STS-backed retriever defined below.
      return new IdPMetadataSettingManager(metadataSettings(),
                                           metadataSettingRetriever(ssoSettings, ssoCertificateHandle));
    }

    @Bean
    public ConfigurationData configurationData(
            @Qualifier("solutionUserCertificateHandle")
            final CertificateHandle solutionUserCertificateHandle
    ) {
        // Built from empty Properties; only the getter for the solution user certificate handle is
        // overridden, and @Override makes compilation fail if that name stops matching the base
        // class method.
        return new ConfigurationData(new Properties()) {
            @Override
            public CertificateHandle getSolutionUserCertificateHanlde() {
                return solutionUserCertificateHandle;
            }
        };
    }

    @Bean
    public IdpMetadataSettingRetriever metadataSettingRetriever(SSOSettings ssoSettings,
                                                                @Qualifier("ssoSslCertificateHandle") final CertificateHandle ssoCertificateHandle) throws URISyntaxException {
      // The STS URI is read once, when this bean is created, so later changes to the settings do
      // not reach the retriever; here a malformed URI propagates as a checked URISyntaxException
      // instead of being wrapped.
      final URI uri = ssoSettings.getSTSURI();
      return new AbstractIdpMetadataSettingRetriever() {
        @Override
        public IDPConfiguration getIdPConfiguration(String tenant) {
          // Each lookup passes the requested tenant, the fixed STS URI and the certificate read
          // from the handle at the time of the call.
          return doGetIdPConfiguration(tenant, uri, ssoCertificateHandle.getCertificate());
        }
      };
    }

    @Bean
    public MetadataSettings metadataSettings() {
      // Default metadata settings; the retriever supplies the per-tenant IdP configuration.
      return new MetadataSettingsImpl();
    }
}
