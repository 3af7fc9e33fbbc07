package com.vmware.o11n.config;

/**
 * The configurator's key/value view of the settings, handed in by the host.
 */
public interface IConfigurationContext {

    Object get(String key);
}
