package com.cyteto.helios.extractor;

/**
 * Text could not be extracted from a document.
 */
public class ExtractionException extends Exception {

    public ExtractionException( String message ) {
        super( message );
    }

    public ExtractionException( String message, Throwable cause ) {
        super( message, cause );
    }
}
