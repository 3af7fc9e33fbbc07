package ch.dunes.vso.sdk.api;

/**
 * Marker for every kind of token a user presents to the server.
 */
public interface IUserToken {
}
