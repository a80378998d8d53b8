package com.cyteto.helios.api.provider.sample;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sample/dummy content generator for testing and demonstration.
 * Hardcoded content that doesn't depend on any external data.
 */
public class SampleContent {

    /**
     * Get content for a given URI.
     *
     * @param uri the URI to get content for
     * @return sample content as string
     */
    public String getContentForURI( URI uri ) {
        // Simple sample content based on URI
        return "Sample content for URI: " + uri.toString();
    }

    /**
     * Get links discovered in content at a given URI.
     *
     * @param uri the URI to get links from
     * @return set of discovered URIs
     */
    public Set<URI> getLinksInContent( URI uri ) {
        // Return sample links for testing
        return new LinkedHashSet<>( Arrays.asList(
            URI.create( "sample://example.com/link1" ),
            URI.create( "sample://example.com/link2" )
        ) );
    }
}
