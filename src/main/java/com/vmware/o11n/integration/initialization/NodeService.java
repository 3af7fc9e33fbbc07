package com.vmware.o11n.integration.initialization;

/**
 * Handed in by the host: tells whether this server node is up.
 */
public interface NodeService {

    boolean isNodeRunning();
}
