/*
 * For each configured source, the first of the three discovery providers that supports its URL is
 * chosen, in list order. That provider gets a DiscoveryContext built from the source's settings
 * and the tracker. The URIs it returns are merged into one ordered set, which is written to
 * sources.txt once every source has been tried. A user stop anywhere in a provider's exception
 * cause chain aborts the whole run. Other failures are counted so that the exit code can tell
 * partial from total failure.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.api.provider.FileSystemDiscoveryProvider;
import com.cyteto.helios.api.provider.HttpDiscoveryProvider;
import com.cyteto.helios.api.provider.SharePointDiscoveryProvider;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovery phase: finds the resources of every source of a site through the matching
 * {@link DiscoveryProvider} and writes their union, one URI a line, to {@code tempDir/sources.txt}.
 */
public class Discovering {

  private static final Logger log = LogManager.getLogger( Discovering.class );

  /**
   * Returns 0 when every source was discovered, 1 when only some failed and 2 when all failed or
   * sources.txt could not be written. With progress and no tracker, each step is logged.
   */
  public static int discover( String tempDir, SiteConfig site, boolean verbose, boolean progress, ProgressTracker tracker ) {
    // This logging tracker is passed into each DiscoveryContext too, so the steps that providers
    // report get logged.
    if ( progress && tracker == null ) {
      tracker = new LoggingProgressTracker();
    }
    // The file provider claims anything without "://", so it is asked last.
    List<DiscoveryProvider> providers = List.of( new HttpDiscoveryProvider(), new SharePointDiscoveryProvider(),
        new FileSystemDiscoveryProvider() );

    // Insertion order is kept, and a URI found by several sources is written only once.
    Set<String> discovered = new LinkedHashSet<>();
    int successCount = 0;
    int failureCount = 0;
    // The total is the number of sources, but this method never calls step itself. Steps come only
    // from the providers that receive the tracker.
    if ( tracker != null ) tracker.start( site.getSources().size() );

    for ( SourceConfig source : site.getSources() ) {
      String url = source.getUrl();
      DiscoveryProvider provider = providers.stream().filter( p -> p.supports( url ) ).findFirst().orElse( null );
      if ( provider == null ) {
        log.error( "No discovery provider found for: " + url );
        // A source that no provider supports counts as a failed source.
        failureCount++;
        continue;
      }
      log.info( "Discovering: " + url + " (" + provider.getName() + ")" );
      try {
        Set<String> found = provider.discover( toContext( source, verbose, tracker ) );
        log.info( "  " + found.size() + " resources" );
        discovered.addAll( found );
        successCount++;
      }
      catch ( DiscoveryException e ) {
        // The stop may be wrapped at any depth, so the whole cause chain is searched. The stop
        // skips the remaining sources, the call to complete and the write of sources.txt.
        for ( Throwable cause = e; cause != null; cause = cause.getCause() ) {
          if ( cause instanceof StopProgressException ) {
            throw new RuntimeException( "Discovery was stopped by user.", e );
          }
        }
        // Only the message of the direct cause is appended, not the messages of deeper causes.
        log.error( "  Error: " + e.getMessage() + ( e.getCause() != null ? ": " + e.getCause().getMessage() : "" ) );
        failureCount++;
      }
    }
    if ( tracker != null ) tracker.complete();

    File sourcesFile = new File( tempDir, "sources.txt" );
    try {
      // The parent is tempDir itself, which is created here if it does not exist yet.
      Files.createDirectories( sourcesFile.getParentFile().toPath() );
      // Each URI is written on its own line. An empty set yields an empty file.
      Files.write( sourcesFile.toPath(), discovered, StandardCharsets.UTF_8 );
    }
    catch ( IOException e ) {
      log.error( "Could not write " + sourcesFile + ": " + e.getMessage() );
      return 2;
    }
    log.info( "Discovered " + discovered.size() + " resources from " + successCount + " sources ("
        + failureCount + " failed) -> " + sourcesFile );

    // With 3 sources and 1 failure the result is 1, and with 0 successes it is 2. An empty source
    // list gives 0 and an empty sources.txt.
    if ( failureCount > 0 ) {
      return successCount > 0 ? 1 : 2;
    }
    return 0;
  }

  /**
   * The exclude strings are compiled here, so an invalid regex throws PatternSyntaxException,
   * which the DiscoveryException handler does not catch. The access token is added only when it is
   * set, so otherwise providers get the default they pass to getProperty.
   */
  private static DiscoveryContext toContext( SourceConfig source, boolean verbose, ProgressTracker tracker ) {
    Set<String> extensions = new HashSet<>( source.getFileExtensions() );
    List<Pattern> excludes = source.getUrlExcludes().stream().map( Pattern::compile ).collect( Collectors.toList() );
    Map<String, String> properties = new HashMap<>();
    if ( source.getAccessToken() != null ) {
      properties.put( "accessToken", source.getAccessToken() );
    }
    return new DiscoveryContext( source.getUrl(), extensions, excludes, source.getSameSiteExcludes(), source.getDepth(),
        verbose, tracker, properties );
  }

  /**
   * Logs each progress step with its running count.
   */
  private static class LoggingProgressTracker implements ProgressTracker {

    private int steps;

    @Override
    public void start( int totalSteps ) {
      log.info( "Discovering " + totalSteps + " sources" );
    }

    @Override
    public void step( String message ) {
      // The counter is pre-incremented, so the first step is logged as [1].
      log.info( "  [" + ++steps + "] " + message );
    }

    @Override
    public void complete() {
      log.info( "Done after " + steps + " steps" );
    }
  }
}
