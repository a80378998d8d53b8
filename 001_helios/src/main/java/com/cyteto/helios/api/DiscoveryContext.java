package com.cyteto.helios.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What a {@link DiscoveryProvider} needs to know about one source: where it starts, how deep to
 * go and which URIs to leave out.
 */
public class DiscoveryContext {

    private final String sourceUri;
    private final Set<String> fileExtensions;
    private final List<Pattern> excludePatterns;
    private final List<String> sameSiteExcludes;
    private final int maxDepth;
    private final boolean verbose;
    private final ProgressTracker progressTracker;
    private final Map<String, String> properties;

    /**
     * @param fileExtensions   extensions without a dot, compared ignoring case; empty = all
     * @param excludePatterns  URIs that fully match one of them are left out
     * @param sameSiteExcludes prefixes of URIs taken although they lie outside the source
     * @param maxDepth         0 = only the start
     * @param progressTracker  may be null
     */
    public DiscoveryContext( String sourceUri, Set<String> fileExtensions, List<Pattern> excludePatterns,
        List<String> sameSiteExcludes, int maxDepth, boolean verbose, ProgressTracker progressTracker,
        Map<String, String> properties ) {
        this.sourceUri = sourceUri;
        this.fileExtensions = fileExtensions;
        this.excludePatterns = excludePatterns;
        this.sameSiteExcludes = sameSiteExcludes;
        this.maxDepth = maxDepth;
        this.verbose = verbose;
        this.progressTracker = progressTracker;
        this.properties = properties;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public Set<String> getFileExtensions() {
        return fileExtensions;
    }

    public List<Pattern> getExcludePatterns() {
        return excludePatterns;
    }

    public List<String> getSameSiteExcludes() {
        return sameSiteExcludes;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public String getProperty( String key, String defaultValue ) {
        return properties.getOrDefault( key, defaultValue );
    }
}
