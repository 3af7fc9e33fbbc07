// Stand-in for the platform library's retry helper: calls, waits and calls again while the
// handler says so, up to the retry count, then rethrows the last failure unchecked.
package com.vmware.vcac.platform.rest.client.support;

import java.util.concurrent.Callable;

public class RetriableOperation<T> {

    public interface RetriableExceptionHandler {
        boolean shouldContinueOnException(Exception ex);
    }

    private final Callable<T> operation;
    private RetriableExceptionHandler handler = ex -> true;
    private int waitSeconds;
    private int maxRetries;

    public RetriableOperation(Callable<T> operation) {
        this.operation = operation;
    }

    public RetriableOperation<T> setRetriableExceptionHandler(RetriableExceptionHandler handler) {
        this.handler = handler;
        return this;
    }

    public RetriableOperation<T> waitInSecondsFor(int waitSeconds) {
        this.waitSeconds = waitSeconds;
        return this;
    }

    public RetriableOperation<T> retryForMaxNumberOfTimes(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public T call() {
        for (int attempt = 0;; attempt++) {
            try {
                return operation.call();
            } catch (Exception e) {
                if (attempt >= maxRetries || !handler.shouldContinueOnException(e)) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
            }
            try {
                Thread.sleep(waitSeconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting to retry", e);
            }
        }
    }
}
