package com.cyteto.helios.api;

/**
 * The content behind a URI could not be fetched.
 */
public class ContentFetchException extends Exception {

    public ContentFetchException( String message ) {
        super( message );
    }

    public ContentFetchException( String message, Throwable cause ) {
        super( message, cause );
    }
}
