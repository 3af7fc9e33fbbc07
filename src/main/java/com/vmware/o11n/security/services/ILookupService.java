package com.vmware.o11n.security.services;

/**
 * Handed in by the host under the cafe profile: finds the SSO service end point.
 */
public interface ILookupService {

    ISSOServiceEndPoint getSSOServiceEndPoint();
}
