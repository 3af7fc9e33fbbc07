package ch.dunes.util;

/**
 * The user is known but lacks the rights for the requested operation.
 */
public class NotAuthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super();
    }
}
