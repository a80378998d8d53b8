package com.cyteto.helios.api.provider.sample;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.DiscoveryProvider;
import com.cyteto.helios.api.ProgressTracker;
import com.cyteto.helios.api.StopProgressException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for DiscoveryProvider implementations.
 *
 * <p>Provides common infrastructure for resource discovery:
 * <ul>
 *   <li>Logger setup</li>
 *   <li>URI prefix matching (case-insensitive)</li>
 *   <li>Helper methods for filtering and traversal</li>
 * </ul>
 *
 * <p>Subclasses only need to:
 * <ol>
 *   <li>Define supported{@link #getSupportedPrefixes()} </li>
 *   <li>Implement {@link #discoverResources(DiscoveryContext, DiscoveryCallback)}</li>
 *   <li>Manually traverse source (call {@link DiscoveryCallback#shouldVisit(String, int)} to check if should continue)</li>
 *   <li>Report progress using {@link DiscoveryCallback#reportProgress(String)}</li>
 *   <li>Add discoveries using {@link DiscoveryCallback#addDiscovered(String)}</li>
 * </ol>
 */
public abstract class AbstractDiscoveryProvider implements DiscoveryProvider {

    /** Logger for this provider. */
    protected final Logger log = LogManager.getLogger(getClass());


    /**
     * Returns the URI prefixes supported by this provider.
     * Used for URI matching in {@link #supports(String)}.
     *
     * @return list of supported URI prefixes (case-insensitive), e.g., ["file://", "file:"]
     */
    protected abstract List<String> getSupportedPrefixes();


    /**
     * Discover resources starting from the source URI in the context.
     *
     * <p><strong>Subclasses implement this to do ALL the work:</strong>
     * <ul>
     *   <li>Walk the source (directory tree, HTML links, S3 objects, etc.)</li>
     *   <li>For each resource found and matches filters, call {@link DiscoveryCallback#addDiscovered(String)}</li>
     *   <li>Report progress using {@link DiscoveryCallback#reportProgress(String)}</li>
     *   <li>Handle errors and edge cases</li>
     * </ul>
     *
     * @param context discovery context with source URI and filters
     * @param callback discovery infrastructure (provided by framework)
     * @throws DiscoveryException if discovery fails
     * @throws StopProgressException if user cancelled
     */
    protected abstract void discoverResources(
        DiscoveryContext context,
        DiscoveryCallback callback )
    throws DiscoveryException, StopProgressException;


    /**
     * Same matching rules as in the content provider: null is false, prefixes match
     * case-insensitively, and subclasses are the fallback.
     */
    @Override
    public boolean supports( String sourceUri ) {
        if ( sourceUri == null ) {
            return false;
        }

        String uriLower = sourceUri.toLowerCase();
        for ( String prefix : getSupportedPrefixes() ) {
            if ( uriLower.startsWith( prefix.toLowerCase() ) ) {
                return true;
            }
        }

        // Allow subclasses to add additional validation or support plain paths
        return supportsNonPrefixUri( sourceUri );
    }


    /**
     * Allows subclasses to support URIs that don't match standard prefixes.
     * Default implementation returns false.
     *
     * @param sourceUri the URI to check
     * @return true if this non-prefix URI is supported
     */
    protected boolean supportsNonPrefixUri( String sourceUri ) {
        return false;
    }


    @Override
    public Set<String> discover( DiscoveryContext context )
        throws DiscoveryException {

        // Read outside the try so the failure message can name the source. A null context
        // therefore throws NullPointerException unwrapped.
        String sourceUri = context.getSourceUri();

        try {
            // Create callback for this discovery
            DefaultDiscoveryCallback callback = new DefaultDiscoveryCallback( context );

            // Let subclass do the work (walk source, filter, report progress)
            discoverResources( context, callback );

            // Get all discovered resources from callback
            return callback.getDiscovered();
        }
        catch ( DiscoveryException e ) {
            // DiscoveryException is rethrown unchanged to avoid double wrapping.
            throw e;
        }
        catch ( Exception e ) {
            // Every other exception is wrapped with the provider id and source URI. That includes
            // a StopProgressException from cancellation, unless it is itself a DiscoveryException.
            throw new DiscoveryException( getId() + " discovery failed for " + sourceUri, e );
        }
    }


    /**
     * Default implementation of {@link DiscoveryCallback}.
     * Provides discovery infrastructure to subclasses.
     */
    protected class DefaultDiscoveryCallback implements DiscoveryCallback {

        /**
         * Both sets hold normalized URIs. discovered is insertion-ordered, so results come back in
         * the order they were added.
         */
        private final DiscoveryContext context;
        private final Set<String> visited = new HashSet<>();
        private final Set<String> discovered = new LinkedHashSet<>();
        private final String baseUri;

        public DefaultDiscoveryCallback( DiscoveryContext context ) {
            this.context = context;
            // Normalized once here. Every same-site check compares against this value.
            this.baseUri = normalizeUri( context.getSourceUri() );
        }

        @Override
        public boolean shouldVisit( String uri, int depth ) {
            if ( uri == null ) {
                return false;
            }

            // All later checks use the normalized form, so URIs that normalizeUri maps to the same
            // string count as one.
            String normalized = normalizeUri( uri );

            // Check if already visited
            if ( visited.contains( normalized ) ) {
                // Only markVisited fills this set, so calling shouldVisit alone never makes a URI
                // "visited".
                return false;
            }

            // Check depth limit
            if ( depth > context.getMaxDepth() ) {
                return false;
            }

            // Check exclude patterns
            if ( matchesExcludePattern( normalized, context.getExcludePatterns() ) ) {
                if ( context.isVerbose() ) {
                    log.info( "  Skipped (exclude pattern): {}", normalized );
                }
                return false;
            }

            // Check same-site policy
            boolean isSameSite = matchesSameSite( normalized, baseUri );
            // A URI outside baseUri passes only if it starts with one of the exempt prefixes.
            boolean isExempt = isExemptFromSameSite( normalized, context.getSameSiteExcludes() );

            if ( !isSameSite && !isExempt ) {
                return false;
            }

            // URI passed all filters
            return true;
        }

        @Override
        public void markVisited( String uri ) {
            if ( uri != null ) {
                // Null is ignored. Stored normalized so it lines up with the check in shouldVisit.
                visited.add( normalizeUri( uri ) );
            }
        }

        @Override
        public boolean addDiscovered( String uri ) {
            if ( uri != null ) {
                String normalized = normalizeUri( uri );
                // The file extension filter applies to results only, so directories and pages
                // without a listed extension are still traversed.
                if ( !matchesExtensionFilter( normalized, context.getFileExtensions() ) ) {
                    return false;
                }
                // Duplicate detection uses the normalized form. Only the first addition is logged
                // and returns true.
                boolean added = discovered.add( normalized );
                if ( added && context.isVerbose() ) {
                    log.info( "  Found: {}", normalized );
                }
                return added;
            }
            return false;
        }

        @Override
        public void reportProgress( String message ) throws StopProgressException {
            // Without a tracker, progress is dropped and no cancellation can be signalled from
            // here.
            ProgressTracker tracker = context.getProgressTracker();
            if ( tracker != null ) {
                tracker.step( message );
            }
        }


        @Override
        public void logVerbose( String message ) {
            if ( context.isVerbose() ) {
                log.info( message );
            }
        }

        @Override
        public boolean isVerbose() {
            return context.isVerbose();
        }

        @Override
        public String getBaseUri() {
            return baseUri;
        }

        @Override
        public int getMaxDepth() {
            return context.getMaxDepth();
        }

        /**
         * Get all discovered resources.
         *
         * @return set of discovered URIs
         */
        public Set<String> getDiscovered() {
            // Returns the live set, not a copy.
            return discovered;
        }
    }


    /**
     * Callback interface provided to subclasses during discovery.
     * Provides infrastructure for visitation tracking, filtering, and progress reporting.
     */
    public interface DiscoveryCallback {

        /**
         * Check if a resource should be visited during traversal.
         * This is the primary method subclasses should use to decide whether to process a resource.
         *
         * <p>This method serves two purposes:
         * <ul>
         *   <li><strong>Termination check:</strong> If this returns false, stop traversing this node (don't recurse into it).</li>
         *   <li><strong>Visitation decision:</strong> If this returns true and you add it to discoveries, call markVisited() separately.</li>
         * </ul>
         *
         * <p><strong>Checks performed (in order):</strong>
         * <ol>
         *   <li>URI is not null</li>
         *   <li>URI hasn't been visited yet (via previous markVisited() call)</li>
         *   <li>Depth doesn't exceed context max depth</li>
         *   <li>URI doesn't match any exclude pattern</li>
         *   <li>URI is on the same site, or exempt from the same-site check</li>
         * </ol>
         *
         * <p><strong>Note:</strong> This does NOT mark the resource as visited. If you call addDiscovered(),
         * you should separately call markVisited() to prevent re-processing.
         *
         * <p><strong>Example usage in BFS/DFS loop:</strong>
         * <pre>
         * while ( !queue.isEmpty() ) {
         *     UriDepthPair current = queue.poll();
         *
         *     // Check if should visit
         *     if ( !callback.shouldVisit( current.uri, current.depth ) ) {
         *         continue;  // Skip this resource
         *     }
         *
         *     // Process this resource
         *     callback.markVisited( current.uri );
         *     callback.addDiscovered( current.uri );
         *     callback.reportProgress( "Processing: " + current.uri );
         *
         *     // Extract children and add to queue
         *     Set<String> children = extractLinks(current.uri );
         *     for ( String child : children ) {
         *         if ( callback.shouldVisit( child, current.depth + 1 ) ) {
         *             queue.add( new UriDepthPair( child, current.depth + 1 ) );
         *         }
         *     }
         * }
         * </pre>
         *
         * @param uri the URI to check
         * @param depth current traversal depth (0 for root, increments for children)
         * @return true if should visit, false if should skip/stop
         */
        boolean shouldVisit( String uri, int depth );

        /**
         * Mark a URI as visited to prevent re-processing.
         * Call this after you've decided to process this resource.
         *
         * @param uri the URI to mark as visited
         */
        void markVisited( String uri );

        /**
         * Add a resource to discovery results.
         * Duplicates are automatically filtered.
         *
         * <p><strong>Note:</strong> You should check {@link #shouldVisit} first before
         * calling this method. This method does NOT apply the visit filters - it only
         * applies the file extension filter and adds the URI to results.
         *
         * @param uri the URI to add
         * @return true if added, false if duplicate, null or without a listed extension
         */
        boolean addDiscovered( String uri );

        /**
         * Report progress during discovery.
         *
         * <p><strong>Best practices:</strong>
         * <ul>
         *   <li>Call before processing each URL/resource</li>
         *   <li>Use descriptive messages</li>
         *   <li>During deep hierarchies, call at each level</li>
         * </ul>
         *
         * @param message description of current work
         * @throws StopProgressException if user cancelled (should stop immediately)
         */
        void reportProgress( String message )
            throws StopProgressException;


        /**
         * Log message if verbose logging is enabled.
         * No-op if verbose is disabled.
         *
         * @param message log message
         */
        void logVerbose( String message );

        /**
         * Check if verbose logging is enabled.
         *
         * @return true if verbose mode is on
         */
        boolean isVerbose();

        /**
         * Get the normalized source URI, used as prefix for same-site checks.
         *
         * @return normalized base URI
         */
        String getBaseUri();

        /**
         * Get maximum traversal depth.
         *
         * @return max depth from context
         */
        int getMaxDepth();
    }


    /**
     * Normalize URI for comparison (default: identity).
     * Override if your protocol needs normalization (e.g., remove trailing slash).
     *
     * @param uri URI to normalize
     * @return normalized URI
     */
    protected String normalizeUri( String uri ) {
        // Whatever an override returns is used for baseUri, the visited and discovered sets, and
        // every filter check.
        return uri;
    }


    /**
     * Check if URI matches any exclude pattern.
     *
     * @param uri the URI to check
     * @param excludePatterns list of regex patterns
     * @return true if URI matches any pattern (should be excluded)
     */
    protected boolean matchesExcludePattern( String uri, List<Pattern> excludePatterns ) {
        // Null or empty means nothing is excluded.
        if ( excludePatterns == null || excludePatterns.isEmpty() ) {
            return false;
        }

        for ( Pattern pattern : excludePatterns ) {
            if ( pattern.matcher( uri ).matches() ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Check if URI is on the same site as the base URI.
     * Default implementation: URI starts with base URI.
     *
     * @param uri URI to check
     * @param baseUri base URI for comparison
     * @return true if same-site
     */
    protected boolean matchesSameSite( String uri, String baseUri ) {
        return uri.startsWith( baseUri );
    }


    /**
     * Check if URI is exempt from same-site policy.
     *
     * @param uri the URI to check
     * @param sameSiteExcludes list of exempt prefixes
     * @return true if URI should bypass same-site check
     */
    protected boolean isExemptFromSameSite( String uri, List<String> sameSiteExcludes ) {
        // Null or empty means no URI is exempt.
        if ( sameSiteExcludes == null || sameSiteExcludes.isEmpty() ) {
            return false;
        }

        for ( String exemptPrefix : sameSiteExcludes ) {
            // Case-sensitive prefix test, unlike the extension filter.
            if ( uri.startsWith( exemptPrefix ) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Check if URI matches the file extension filter.
     * If no filter is set, all URIs match.
     *
     * @param uri URI to check
     * @param extensions allowed extensions (null = no filter)
     * @return true if URI has an allowed extension
     */
    protected boolean matchesExtensionFilter( String uri, Set<String> extensions ) {
        // No filter = accept all
        if ( extensions == null || extensions.isEmpty() ) {
            // Null or empty means every URI passes.
            return true;
        }

        String lowerUri = uri.toLowerCase();

        // Check if URI ends with any of the allowed extensions
        for ( String ext : extensions ) {
            // A dot is prepended and both sides are lowercased, so extensions are given without a
            // dot. "pdf" accepts "X.PDF". A configured ".pdf" would need "..pdf". Query strings
            // defeat the match.
            if ( lowerUri.endsWith( "." + ext.toLowerCase() ) ) {
                return true;
            }
        }

        return false;
    }
}
