/*
 * Builds the SSO settings, the SSO cache and the services that depend on them: the session key
 * factory and the SSO admin, configuration and keystore services. SSOSettings is the root bean,
 * SSOCache wraps it, and the admin, configuration and session key beans read from that cache.
 * Because the class is a Spring @Configuration, calls between its bean methods return the
 * container's single instance rather than building new objects. Bean lookups by type go through
 * the BeanFactory that the container hands over before any bean method runs.
 */
package com.vmware.o11n.security.config;

import com.vmware.o11n.security.services.ILookupService;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.services.ISsoKeystoreService;
import com.vmware.o11n.security.services.SsoAdminService;
import com.vmware.o11n.security.services.SsoConfigurationService;
import com.vmware.o11n.security.services.SsoKeystoreService;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.security.sso.SSOCache;
import com.vmware.o11n.security.sso.SSOSettings;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.o11n.security.support.SessionKeyFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class VcoSecurityGeneralConfig implements BeanFactoryAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(VcoSecurityGeneralConfig.class);

    @Autowired
    private Environment environment;

    /**
     * Set by the container through BeanFactoryAware and used to fetch beans by type while building
     * other beans, instead of injecting them as fields.
     */
    private BeanFactory beanFactory;

    @Autowired
    private TenantResolver tenantResolver;

    @Bean
    public SSOSettings ssoSettings() {
        // Under the cafe profile an ILookupService bean must exist, because getBean fails bean
        // creation when none is defined; otherwise the settings carry no lookup service.
        if (environment.acceptsProfiles("cafe")) {
            SSOSettings ssoSettings = new SSOSettings();
            ILookupService service = beanFactory.getBean(ILookupService.class);
            ssoSettings.setLookupService(service);
            return ssoSettings;
        } else {
            return new SSOSettings();
        }
    }

    @Bean
    public SessionKeyFactory sessionKeyFactory() {
        // Starts as null but is always replaced, either by the principal or by the empty-string
        // fallback below.
        String ssoSolution = null;
        try {
            ssoSolution = ssoCache().getSSOSolutionPrincipal();
        } catch (Throwable th) {
            LOGGER.warn("Error while trying to read sso solution principal: " + th.getLocalizedMessage());
            LOGGER.trace(th.getMessage(), th);
            ssoSolution = "";
        }
        // The default tenant read is not guarded, so a failure here still fails creation of this
        // bean.
        return new SessionKeyFactoryImpl(ssoSolution, ssoCache().getDefaultTenant());
    }

    @Bean
    public SSOCache ssoCache() {
        // This is true when either profile is active. VcoSecuritySsoConfig defines the
        // SsoTokenServiceAdaptor only under the sso profile; without one the cache gets none.
        if (environment.acceptsProfiles("cafe", "sso")) {
            SSOCache cache = new SSOCache(ssoSettings());
            cache.setTokenServiceAdaptor(beanFactory.getBeanProvider(SsoTokenServiceAdaptor.class).getIfAvailable());
            return cache;
        } else {
            // Neither profile is active, so no token service adaptor is looked up at all.
            return new SSOCache(ssoSettings());
        }
    }

    @Bean
    public ISsoAdminService ssoAdminService() {
        return new SsoAdminService(ssoCache());
    }

    @Bean
    public ISsoConfigurationService ssoConfigurationService() {
        return new SsoConfigurationService(ssoCache(), ssoSettings());
    }

    @Bean
    public ISsoKeystoreService ssoKeystoreService() {
        // Has no dependency on the cache or the settings, unlike the other services.
        return new SsoKeystoreService();
    }


    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
}
