package ch.dunes.util.security;

/**
 * The way a session reached the server. Its name is the first component of a session key.
 */
public enum AccessPointType {
    internal
}
