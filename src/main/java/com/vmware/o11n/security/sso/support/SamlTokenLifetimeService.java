/*
 * Renews SAML delegate tokens that expire inside a given time window and stores the renewed tokens
 * back in the token registry. checkAndRenewTokens returns at once when the node is not running.
 * Otherwise it asks the registry for "saml" tokens in the window, renews each one through the SSO
 * token service under that token's own tenant, wraps the result and persists it. A token that
 * fails is logged and skipped, and the loop goes on with the rest.
 */
package com.vmware.o11n.security.sso.support;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.session.ManagedTokenRegistry;
import com.vmware.o11n.security.sso.SsoTokenServiceAdaptor;
import com.vmware.vim.sso.client.SamlToken;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * REQUIRES_NEW runs each public call in its own new transaction, suspending any caller
 * transaction, so the registry updates commit apart from the caller.
 */
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class SamlTokenLifetimeService implements TokenLifetimeService {
    private final static Logger LOGGER = LoggerFactory.getLogger(SamlTokenLifetimeService.class);

    private final ManagedTokenRegistry tokenRegistry;
    private final SsoTokenServiceAdaptor tokenService;
    private final NodeService nodeService;

    /**
     * Used only to print both window bounds to the millisecond in the start-of-run log line.
     */
    private final SimpleDateFormat DF_MILLISECONDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public SamlTokenLifetimeService(final ManagedTokenRegistry tokenRegistry,
            final SsoTokenServiceAdaptor tokenService, final NodeService nodeService) {
        this.tokenRegistry = tokenRegistry;
        this.tokenService = tokenService;
        this.nodeService = nodeService;
    }

    @Override
    public void checkAndRenewTokens(long beforeDate, long afterDate) {
        // On a node that is not running, nothing is queried and nothing is logged.
        if (!this.nodeService.isNodeRunning()) {
            return;
        }
        // The upper bound is passed first and the lower bound second, which is the reverse of the
        // order in the log line below.
        final List<DelegatableUserToken<ISamlToken>> tokens = tokenRegistry.findTokensExpiringBefore(beforeDate, afterDate,
                "saml");

        final int tokensSize = tokens.size();

        LOGGER.info("Renewing of security tokens activated for {} tokens expiring between {} and {}.",
                new Object[]{tokensSize, DF_MILLISECONDS.format(new Date(afterDate)), DF_MILLISECONDS.format(new Date(beforeDate))});

        for (DelegatableUserToken<ISamlToken> dut : tokens) {
            // Declared outside the try block so the catch block can log the token id when the
            // failure happens after the token was read.
            SamlToken samlToken = null;
            String tenant = null;

            try {
                // The cast expects the wrapped object to be a SamlToken; any other type throws,
                // and the catch block skips that entry.
                samlToken = (SamlToken) dut.getDelegateToken().getSamlToken();
                tenant = dut.getDelegateToken().getTenant();

                LOGGER.info("Calling token renew for: delegatable id: {}, saml id: {}, expiration date: {}, tenant {}",
                        new Object[]{dut.getId(), samlToken.getId(), samlToken.getExpirationTime(), tenant});

                final SamlToken delegateToken = tokenService.renewToken(samlToken, tenant);

                LOGGER.info("Token renewed successfully: id {}, new expiration date: {}",
                        delegateToken.getId(), delegateToken.getExpirationTime());

                // The tenant of the old token is kept on the new wrapper, and the entry is then
                // written back. If update throws, the in-memory entry already holds the renewed
                // token.
                dut.setDelegateToken(new SamlTokenWrapper(delegateToken, tenant));

                tokenRegistry.update(dut);

            } catch (Exception e) {
                if (samlToken != null) {
                    LOGGER.warn("Unable to renew token: delegatable id: {}, saml id: {}, expiration date: {}, reason: {}",
                            new Object[]{dut.getId(), samlToken.getId(), samlToken.getExpirationTime(), e.getMessage()});

                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Unable to renew token:" + dut, e);
                }
            }
        }

        // The completion line is skipped when no tokens were found, so empty runs log only the
        // start line.
        if (tokensSize > 0) {
            LOGGER.info("Renewing of security tokens completed!");
        }
    }
}
