/*
 * Builds the renewal window from the current time and the SSO clock tolerance, and hands it to the
 * TokenLifetimeService when the node is running.
 */
package com.vmware.o11n.security.sso.support;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.security.sso.SSOSettings;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks if security tokens are about to expire and renews them when needed.
 */
public class TokenLifetimeMonitor {
    /**
     * The configured value is in minutes and is turned into milliseconds, so a value of 5 gives
     * 300000.
     */
    public final static long TIME_TO_EXPIRE = TokenLifetimeConfiguration.getSecutiryTokenTimeToExpire() * 60 * 1000;
    /**
     * The clock tolerance is in seconds and is multiplied by this value to get milliseconds.
     */
    public final static long TO_MILLIS = 1000;

    private final TokenLifetimeService tokenLifetimeService;
    private final NodeService nodeService;

    /**
     * Field-injected rather than passed to the constructor, so it must be set before
     * renewExpiringTokens is called.
     */
    @Autowired
    SSOSettings ssoSettings;

    public TokenLifetimeMonitor(final TokenLifetimeService tokenLifetimeService, final NodeService nodeService) {
        this.tokenLifetimeService = tokenLifetimeService;
        this.nodeService = nodeService;
    }

    public void renewExpiringTokens() {
        if (!this.nodeService.isNodeRunning()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The window is widened by the tolerance on both sides. For example, with a tolerance of
        // 10 and 5 minutes to expire, it runs from now-10000 to now+310000.
        long afterDate = now - (ssoSettings.getClockTolerance() * TO_MILLIS);
        long beforeDate = now + (ssoSettings.getClockTolerance() * TO_MILLIS) + TIME_TO_EXPIRE;

        tokenLifetimeService.checkAndRenewTokens(beforeDate, afterDate);
    }

}
