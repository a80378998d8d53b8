package com.cyteto.helios.api.provider.sample;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Sample discovery provider for testing and demonstration.
 * Uses SampleContent as backend to discover resources.
 */
public class SampleDiscoveryProvider extends AbstractDiscoveryProvider {

    private final SampleContent sampleContent;

    public SampleDiscoveryProvider() {
        this( new SampleContent() );
    }

    public SampleDiscoveryProvider( SampleContent sampleContent ) {
        this.sampleContent = sampleContent;
    }

    @Override
    public String getId() {
        return "sample";
    }

    @Override
    public String getName() {
        return "Sample Discovery Provider";
    }

    @Override
    public String getDescription() {
        return "Discovers resources using SampleContent backend (for demonstration)";
    }

    @Override
    protected List<String> getSupportedPrefixes() {
        return Collections.singletonList( "sample://" );
    }

    @Override
    protected void discoverResources(
        DiscoveryContext context,
        DiscoveryCallback callback
    ) throws DiscoveryException, StopProgressException {

        String sourceUri = context.getSourceUri();
        // Same value as context.getMaxDepth(), the limit shouldVisit enforces.
        int maxDepth = callback.getMaxDepth();

        // Queue for BFS traversal: store (URI, depth) pairs
        Queue<UriDepthPair> queue = new LinkedList<>();
        queue.add( new UriDepthPair( sourceUri, 0 ) );
        // The source is added to the results before the visit filters run (only the extension
        // filter applies). It stays there even if shouldVisit then rejects it, for example by
        // exclude pattern.
        callback.addDiscovered( sourceUri );

        while ( !queue.isEmpty() ) {
            UriDepthPair current = queue.poll();
            String currentUri = current.uri;
            int depth = current.depth;

            // Use shouldVisit to check all filters and if already visited
            if ( !callback.shouldVisit( currentUri, depth ) ) {
                continue;
            }

            // Mark as visited
            callback.markVisited( currentUri );

            // Report progress for this URI
            callback.reportProgress( "Discovering: " + currentUri );

            if ( callback.isVerbose() ) {
                log.info( "Discovering [depth={}]: {}", depth, currentUri );
            }

            // Only find links if haven't reached max depth
            if ( depth < maxDepth ) {
                try {
                    // Parse current URI and get links
                    URI uri = URI.create( currentUri );
                    Set<URI> links = sampleContent.getLinksInContent( uri );

                    // Process each discovered link
                    for ( URI link : links ) {
                        String linkStr = link.toString();

                        // Use shouldVisit to check all filters and if already visited
                        if ( callback.shouldVisit( linkStr, depth + 1 ) ) {
                            // addDiscovered returns false for duplicates, so each URI is queued at
                            // most once even before it is marked visited.
                            if ( callback.addDiscovered( linkStr ) ) {
                                // Add to queue for further processing
                                queue.add( new UriDepthPair( linkStr, depth + 1 ) );
                            }
                        }
                    }
                }
                catch ( Exception e ) {
                    // If we can't get links, skip them for this URI
                    if ( callback.isVerbose() ) {
                        log.warn( "Error discovering links from {}: {}", currentUri, e.getMessage() );
                    }
                }
            }
        }
    }

    /**
     * Helper class to store URI and its depth in BFS queue.
     */
    private static class UriDepthPair {
        /**
         * Depth travels with each URI so the limit can be checked when it is polled.
         */
        final String uri;
        final int depth;

        UriDepthPair( String uri, int depth ) {
            this.uri = uri;
            this.depth = depth;
        }
    }
}
