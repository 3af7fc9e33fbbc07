package com.vmware.o11n.security.services;

/**
 * Access to the SSO solution keystore.
 */
public interface ISsoKeystoreService {
}
