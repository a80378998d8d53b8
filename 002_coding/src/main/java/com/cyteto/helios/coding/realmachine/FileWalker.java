package com.cyteto.helios.coding.realmachine;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks a directory tree, skipping directories that never contain sources:
 * repository metadata, build output and dependency caches.
 *
 */
public class FileWalker {

    /** Directory names that are never descended into. */
    public static final Set< String > SKIPPED_DIRS = Collections.unmodifiableSet(
        new HashSet<>(
            Arrays.asList( ".git", ".svn", ".hg", ".idea", ".gradle", "node_modules",
                "build", "out", "target" ) ) );


    private FileWalker() {
    }

    /**
     * All regular files below the given directory, sorted by path. Unreadable
     * entries are skipped silently.
     *
     * @throws IOException when the root directory itself cannot be listed
     */
    public static List< Path > files( Path start ) throws IOException {
        List< Path > result = new ArrayList<>();

        // A plain file given as the start is returned as the only entry, so callers can pass
        // either a file or a directory.
        if( Files.isRegularFile( start ) ) {
            result.add( start );
            return result;
        }

        Files.walkFileTree( start, new SimpleFileVisitor< Path >() {

            @Override
            public FileVisitResult preVisitDirectory( Path d, BasicFileAttributes attrs ) {
                // The start directory is never skipped, even if it is named "build" or "target".
                // Only directories below it are filtered by name.
                if( !d.equals( start ) && SKIPPED_DIRS.contains( d.getFileName().toString() ) )
                    return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) {
                // Symbolic links are not followed, so a link reaches this method with its own
                // attributes and is left out.
                if( attrs.isRegularFile() )
                    result.add( file );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed( Path file, IOException e ) throws IOException {
                // The start itself failing is rethrown, as documented. Below it, a file whose
                // attributes cannot be read is skipped rather than aborting the whole walk.
                if( file.equals( start ) )
                    throw e;
                return FileVisitResult.CONTINUE;
            }
        } );

        // Sorting makes results, and the limits callers apply to them, independent of the order
        // the directory listing returns.
        Collections.sort( result );

        return result;
    }

}
