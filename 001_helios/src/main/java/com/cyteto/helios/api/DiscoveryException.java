package com.cyteto.helios.api;

/**
 * A source could not be discovered. A user stop arrives as a {@link StopProgressException} in the
 * cause chain.
 */
public class DiscoveryException extends Exception {

    public DiscoveryException( String message ) {
        super( message );
    }

    public DiscoveryException( String message, Throwable cause ) {
        super( message, cause );
    }
}
