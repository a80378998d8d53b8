package com.cyteto.helios.api;

import java.util.Set;

/**
 * Finds the resources (URIs) of one kind of source, e.g. the files of a folder or the pages of a
 * web site. {@link Discovering} uses the first provider whose {@link #supports} accepts a source.
 */
public interface DiscoveryProvider {

    String getId();

    String getName();

    String getDescription();

    boolean supports( String sourceUri );

    /**
     * Returns the URIs found under the context's source, each one fetchable by a
     * {@link ContentProvider}.
     */
    Set<String> discover( DiscoveryContext context ) throws DiscoveryException;
}
