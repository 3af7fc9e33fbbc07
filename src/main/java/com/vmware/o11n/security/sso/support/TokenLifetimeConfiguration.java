package com.vmware.o11n.security.sso.support;

/**
 * Token renewal settings, in minutes, read from system properties.
 */
public final class TokenLifetimeConfiguration {

    private TokenLifetimeConfiguration() {}

    /**
     * Renewable act-as tokens that live shorter than this are renewed when acquired. Default 10.
     */
    public static long getSecutiryTokensRenewIntervalInMin() {
        return Long.getLong("com.vmware.o11n.sso.token.renew.interval.min", 10);
    }

    /**
     * Tokens expiring within this time are renewed. Default 5.
     */
    public static long getSecutiryTokenTimeToExpire() {
        return Long.getLong("com.vmware.o11n.sso.token.time.to.expire.min", 5);
    }
}
