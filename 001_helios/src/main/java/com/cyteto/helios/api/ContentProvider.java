package com.cyteto.helios.api;

/**
 * Fetches the bytes behind a URI of one kind (file path, http, sharepoint, ...).
 */
public interface ContentProvider {

    String getId();

    String getName();

    String getDescription();

    boolean supports( String uri );

    FetchedContent fetch( String uri ) throws ContentFetchException;
}
