package com.vmware.o11n.security.support;

import com.vmware.o11n.security.ServerSecurityContext;

/**
 * Holds the current thread's security context.
 */
public final class SecurityContextHolder {

    private static final ThreadLocal<ServerSecurityContext> CONTEXT = new ThreadLocal<ServerSecurityContext>();

    private SecurityContextHolder() {}

    /**
     * The current thread's context, or null when none is set.
     */
    public static ServerSecurityContext currentSecurityConext() {
        return CONTEXT.get();
    }

    /**
     * Sets the current thread's context; null clears it.
     */
    public static void setSecurityContext(ServerSecurityContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
