package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.DiscoveryProvider;
import com.cyteto.helios.api.ProgressTracker;
import com.cyteto.helios.api.StopProgressException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.text.StringSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovery provider for file system sources.
 * Discovers documents from local file system by walking directories or resolving file paths.
 * 
 * Supports:
 * - Absolute and relative file paths
 * - Directory traversal (recursive)
 * - Environment variable substitution
 * - File extension filtering
 * 
 * Example URIs:
 * - /absolute/path/to/file.txt
 * - relative/path/to/file.txt
 * - /path/to/directory
 * 
 */
public class FileSystemDiscoveryProvider implements DiscoveryProvider {

    private static final Logger log = LogManager.getLogger( FileSystemDiscoveryProvider.class );

    @Override
    public String getId() {
        return "file";
    }

    @Override
    public String getName() {
        return "File System Discovery";
    }

    @Override
    public String getDescription() {
        return "Discovers files from the local file system";
    }

    @Override
    public boolean supports( String sourceUri ) {
        if( sourceUri == null ) {
            return false;
        }

        // Support file:// URIs and plain file paths (no scheme)
        return sourceUri.toLowerCase().startsWith( "file://" ) || !sourceUri.contains( "://" );

    }

    @Override
    public Set<String> discover( DiscoveryContext context ) throws DiscoveryException {
        String sourceUri = context.getSourceUri();
        Set<String> extensions = context.getFileExtensions();
        boolean verbose = context.isVerbose();
        ProgressTracker tracker = context.getProgressTracker();

        // The LinkedHashSet keeps paths in the order they are found and stores a repeated path
        // only once.
        Set<String> discovered = new LinkedHashSet<>();

        try {
            // Parse file path
            String path = sourceUri;

            // Remove file:// prefix if present
            if( path.toLowerCase().startsWith( "file://" ) ) {
                path = path.substring( 7 );
            }

            // Substitute environment variables
            path = expandVars( path );

            File file = new File( path );

            if( !file.exists() ) {
                throw new DiscoveryException( "Path does not exist: " + path );
            }

            if( file.isFile() ) {
                // Single file
                if( verbose ) {
                    log.info( "Using specified file: {}", file.getAbsolutePath() );
                }
                // A directly named file is added without the extension or exclude filters applied
                // to directory walks.
                discovered.add( file.getAbsolutePath() );

            } else if( file.isDirectory() ) {
                // Directory - walk recursively
                if( verbose ) {
                    log.info( "Discovering files in directory: {}", file.getAbsolutePath() );
                    if( extensions != null && !extensions.isEmpty() ) {
                        log.info( "Extensions: {}", String.join( ", ", extensions ) );
                    } else {
                        log.info( "Extensions: all files" );
                    }
                }

                // Files.walk yields the root and every entry below it at all depths. The
                // try-with-resources closes the stream so that the directory handles it holds are
                // released.
                try( Stream<Path> paths = Files.walk( file.toPath() ) ) {
                    // Exclude patterns must match the whole absolute path, because
                    // matcher().matches() is used. For example, .*\.tmp excludes /data/a.tmp,
                    // while the bare pattern tmp excludes nothing.
                    paths.filter( Files::isRegularFile )
                        .filter( p -> hasMatchingExtension( p, extensions ) )
                        .filter( p -> context.getExcludePatterns().stream()
                            .noneMatch( x -> x.matcher( p.toAbsolutePath().toString() ).matches() ) )
                        .forEach( p -> {
                            String absolutePath = p.toAbsolutePath().toString();
                            discovered.add( absolutePath );

                            if( verbose ) {
                                log.info( "Found: {}", absolutePath );
                            }

                            if( tracker != null ) {
                                try {
                                    tracker.step( "Found: " + p.getFileName() );
                                } catch( StopProgressException e ) {
                                    // The forEach lambda cannot throw the checked
                                    // StopProgressException, so the exception is wrapped. The
                                    // RuntimeException ends the walk and is turned into a
                                    // DiscoveryException by the outer catch.
                                    throw new RuntimeException( "File discovery was stopped by user.", e );
                                }
                            }
                        });
                }
            } else {
                // Reached for paths that exist but are neither a regular file nor a directory.
                throw new DiscoveryException( "Source is not a file or directory: " + path );
            }

            return discovered;

        } catch( DiscoveryException e ) {
            // DiscoveryExceptions thrown above keep their own messages; every other exception is
            // wrapped with the source URI.
            throw e;
        } catch( Exception e ) {
            throw new DiscoveryException( "File system discovery failed for " + sourceUri, e );
        }
    }

    /**
     * Expand environment variables in path.
     * Supports ${VARNAME} syntax.
     */
    private static String expandVars( String text ) {
        // A system property wins over an environment variable of the same name. Returning null
        // makes the substitutor leave the placeholder in place.
        StringSubstitutor substitutor = new StringSubstitutor(key -> {
            // Try system properties first, then environment
            String value = System.getProperty( key );
            if( value != null ) {
                return value;
            }
            return System.getenv( key );
        });
        
        return substitutor.replace( text );
    }

    /**
     * Check if file has one of the specified extensions.
     */
    private boolean hasMatchingExtension( Path path, Set<String> extensions ) {
        // A null or empty extension set turns filtering off, so every regular file passes.
        if( extensions == null || extensions.isEmpty() ) {
            return true; // No filter = accept all
        }

        String filename = path.getFileName().toString().toLowerCase();
        for( String ext : extensions ) {
            // Extensions are given without a dot and compared case-insensitively, so pdf or PDF
            // matches Report.Pdf. An entry written as .pdf becomes ..pdf and matches only names
            // ending in ..pdf.
            if( filename.endsWith( "." + ext.toLowerCase() ) ) {
                return true;
            }
        }

        return false;
    }
}
