package com.vmware.o11n.security.util;

/**
 * A value computed on demand by {@link #newValue()} and kept until it is empty or expired.
 */
public abstract class TemporalVariable<T> {

    private final long timeoutMs;

    protected T t;
    protected long lastNewValueReturnedAt;

    /**
     * @param timeoutMs lifetime of a value in milliseconds; a negative one never expires by time
     */
    public TemporalVariable(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public abstract T newValue();

    public synchronized T get() {
        if (isEmpty() || isExpired()) {
            t = newValue();
            lastNewValueReturnedAt = System.currentTimeMillis();
        }
        return t;
    }

    public boolean isEmpty() {
        return t == null;
    }

    protected boolean isExpired() {
        return timeoutMs >= 0 && System.currentTimeMillis() - lastNewValueReturnedAt > timeoutMs;
    }
}
