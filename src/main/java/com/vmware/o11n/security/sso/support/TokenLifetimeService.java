package com.vmware.o11n.security.sso.support;

/**
 * Renews the security tokens that are about to expire.
 */
public interface TokenLifetimeService {

    /**
     * Renews the tokens expiring between afterDate and beforeDate (milliseconds since the epoch).
     */
    void checkAndRenewTokens(long beforeDate, long afterDate);
}
