// Stand-in for the token library's token service of a solution user: act-as tokens for a user
// and password or for a delegable token, renewal, and the solution's own token, all asked from the
// SSO server (the stand-in in standin.sso) at an endpoint, with the solution user's key as the
// holder-of-key. Tokens are accepted only when signed with the tenant's signing certificate.
package com.vmware.vcac.authentication.sts;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vcac.authentication.http.SamlAuthenticationException;
import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import standin.sso.SsoServer;

public class SamlTokenService {

    private final IdPMetadataSettingManager metadataSettingManager;
    private CertificateHandle solutionUserCertificateHandle;
    private ConfigurationData configurationData;
    private long tokenLifetimeDays = 1;

    public SamlTokenService(IdPMetadataSettingManager metadataSettingManager) {
        this.metadataSettingManager = metadataSettingManager;
    }

    public void setSolutionUserCertificateHandle(CertificateHandle solutionUserCertificateHandle) {
        this.solutionUserCertificateHandle = solutionUserCertificateHandle;
    }

    public void setConfigurationData(ConfigurationData configurationData) {
        this.configurationData = configurationData;
    }

    public void setTokenLifetime(long days) {
        this.tokenLifetimeDays = days;
    }

    public SamlToken acquireActAsToken(String tenant, String user, String password, SsoEndpoint endpoint)
            throws SsoException {
        return ask(tenant, endpoint, (server, certificate, proof, lifetime) ->
                server.issueActAs(tenant, user, password, certificate, proof, lifetime));
    }

    public SamlToken acquireActAsToken(SamlToken token, String tenant, SsoEndpoint endpoint) {
        try {
            return ask(tenant, endpoint, (server, certificate, proof, lifetime) ->
                    server.issueActAs(tenant, token, certificate, proof, lifetime));
        } catch (SsoException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
    }

    public SamlToken renewHoKToken(SamlToken token, String tenant, SsoEndpoint endpoint) throws SsoException {
        return ask(tenant, endpoint, (server, certificate, proof, lifetime) ->
                server.renew(tenant, token, certificate, proof, lifetime));
    }

    public SamlToken acquireSolutionToken(String tenant, SsoEndpoint endpoint) {
        try {
            return ask(tenant, endpoint, (server, certificate, proof, lifetime) ->
                    server.issueSolutionToken(tenant, certificate, proof, lifetime));
        } catch (SsoException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
    }

    private interface Request {
        String send(SsoServer server, X509Certificate certificate, byte[] proof, long lifetimeSec) throws SsoException;
    }

    /**
     * The tenant's signing certificate is had first, then the request goes to the server with the
     * solution user's certificate and proof of its key, and the answer is checked against it.
     */
    private SamlToken ask(String tenant, SsoEndpoint endpoint, Request request) throws SsoException {
        IDPConfiguration idp = metadataSettingManager.getOrCreateIdPConfigurationIfNeeded(tenant);
        // The solution user is the one whose certificate the configuration data's handle holds.
        CertificateHandle solution = configurationData != null
                ? configurationData.getSolutionUserCertificateHanlde() : solutionUserCertificateHandle;
        String xml = request.send(endpoint.server(), solution.getCertificate(),
                SsoServer.prove(solution.getPrivateKey(), tenant), TimeUnit.DAYS.toSeconds(tokenLifetimeDays));
        return SamlToken.parse(xml, idp.getSigningCertificate());
    }

    /** The SSO server's host, port and TLS certificate. */
    public static class SsoEndpoint {

        private final String host;
        private final int port;
        private final X509Certificate certificate;

        public SsoEndpoint(String host, int port, X509Certificate certificate) {
            this.host = host;
            this.port = port;
            this.certificate = certificate;
        }

        SsoServer server() throws SsoException {
            return SsoServer.connect(host, port, SsoServer.trusting(certificate));
        }
    }
}
