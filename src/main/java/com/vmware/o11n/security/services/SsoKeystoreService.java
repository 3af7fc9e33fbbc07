/*
 * Implements ISsoKeystoreService; the solution key and certificate are read by SSOKeystoreCache.
 */
package com.vmware.o11n.security.services;

public class SsoKeystoreService implements ISsoKeystoreService {
}
