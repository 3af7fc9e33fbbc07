/*
 * Adapts a SamlTokenService bound to one SSO endpoint to the ISsoTokenServiceAdaptor interface,
 * turning username/password credentials or existing SAML tokens into act-as, renewed or solution
 * tokens. Results go back either as raw SamlToken objects or wrapped in SamlTokenWrapper together
 * with their tenant. Password-based acquisition may also renew a renewable token whose lifetime is
 * short, and service failures there are turned into Spring AuthenticationException subtypes by
 * handleSsoException.
 */
package com.vmware.o11n.security.sso;

import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import com.vmware.o11n.security.ISsoTokenServiceAdaptor;
import com.vmware.o11n.security.NotDelegableTokenException;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.sso.support.TokenLifetimeConfiguration;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;

public class SsoTokenServiceAdaptor implements ISsoTokenServiceAdaptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SsoTokenServiceAdaptor.class);

    private final SamlTokenService samlTokenServce;
    private final SamlTokenService.SsoEndpoint ssoEndPoint;
    private String solutionPrincipalId;
    /**
     * Computed once at construction from the configured interval in minutes, so a value of 30
     * becomes 1,800,000 ms.
     */
    private long securityTokenRenewIntervalInMs;

    public SsoTokenServiceAdaptor(String solutionPrincipalId, SamlTokenService samlTokenService,
            SamlTokenService.SsoEndpoint ssoEndPoint) {
        this.samlTokenServce = samlTokenService;
        this.ssoEndPoint = ssoEndPoint;
        this.solutionPrincipalId = solutionPrincipalId;
        this.securityTokenRenewIntervalInMs = TimeUnit.MINUTES.toMillis(TokenLifetimeConfiguration.getSecutiryTokensRenewIntervalInMin());
    }

    public SamlToken acquireActAsToken(String tenant, final IUsernamePasswordToken token) {
        try {
            SamlToken actAsToken = this.samlTokenServce.acquireActAsToken(tenant, token.getUserName(),
                    String.valueOf(token.getPassword()), this.ssoEndPoint);
            try {
                // A token is kept as is when it cannot be renewed or its lifetime (expiration
                // minus start) already reaches the renew interval; for example, with an interval
                // of 1,800,000 ms, a renewable token lasting 600,000 ms is renewed.
                if (!actAsToken.isRenewable()
                        || ((actAsToken.getExpirationTime().getTime() - actAsToken.getStartTime().getTime()) >= securityTokenRenewIntervalInMs)) {
                    return actAsToken;
                }
                return renewToken(actAsToken, tenant);
            } catch (Exception e) {
                LOGGER.error("Error while trying to renew actActAs token: " + e.getLocalizedMessage());
                LOGGER.trace(e.getLocalizedMessage(), e);
                return actAsToken;
            }
        } catch (Exception e) {
            // Only failures of the acquisition itself get here and are rethrown as the mapped
            // authentication exception.
            throw handleSsoException(e);
        }
    }

    public boolean isDelegable(ISamlToken samlToken) {
        SamlToken token = (SamlToken) samlToken.getSamlToken();
        return token.isDelegable();
    }

    @Override
    public ISamlToken acquireActAsToken(ISamlToken token) {
        // Checked before contacting the service, so a non-delegable token fails fast with the
        // principal named in the message.
        if (!((SamlToken) token.getSamlToken()).isDelegable()) {
            throw new NotDelegableTokenException(String.format("The authentication token of %s cannot be delegated to vCO (isDelegable() - false).", token.getPrincipal()));
        }
        SamlToken actAs = this.samlTokenServce.acquireActAsToken((SamlToken) token.getSamlToken(), token.getTenant(), this.ssoEndPoint);
        return new SamlTokenWrapper(actAs, token.getTenant());
    }

    /**
     * Renews the token as a holder-of-key token on the same endpoint; any failure is mapped like
     * in acquisition.
     */
    public SamlToken renewToken(SamlToken token, String tenant) {
        try {
            return this.samlTokenServce.renewHoKToken(token, tenant, this.ssoEndPoint);
        } catch (Exception e) {
            throw handleSsoException(e);
        }
    }

    public boolean validateToken(SamlToken token, String tenant) {
        return true;
    }

    /**
     * Returns rather than throws, so callers write throw handleSsoException(e); communication and
     * certificate errors map to SsoCommunicationException, any other SsoException to
     * BadCredentialsException, and all remaining exceptions to a generic SSO server error.
     */
    AuthenticationException handleSsoException(Exception e) {
        if (e instanceof ServerCommunicationException) {
            return new SsoCommunicationException("Error communicating with SSO server", e);
        } else if (e instanceof CertificateValidationException) {
            return new SsoCommunicationException("Error validating certificate", e);
        } else if (e instanceof SsoException) {
            return new BadCredentialsException("Error...", e);
        } else {
            return new SsoCommunicationException("SSO server error", e);
        }
    }

    /**
     * Unlike acquireActAsToken(ISamlToken), this skips the delegable check; the casts require an
     * ISamlToken wrapping a SamlToken, otherwise a ClassCastException is thrown.
     */
    public IUserToken acquireNewToken(IUserToken iUserToken) {
        ISamlToken token = (ISamlToken) iUserToken;
        SamlToken samlToken = (SamlToken) token.getSamlToken();
        SamlToken newToken = this.samlTokenServce.acquireActAsToken(samlToken, token.getTenant(), this.ssoEndPoint);
        return new SamlTokenWrapper(newToken, token.getTenant());
    }

    public String getSolutionPrincipalId() {
        return this.solutionPrincipalId;
    }

    /**
     * The solution token is requested for the given tenant and wrapped with that same tenant.
     */
    public ISamlToken acquireSolutionToken(String tenant) {
        SamlToken newToken = this.samlTokenServce.acquireSolutionToken(tenant, this.ssoEndPoint);
        return new SamlTokenWrapper(newToken, tenant);
    }

}
