package com.cyteto.helios.coding.realmachine;

import com.cyteto.helios.coding.machine.MachineException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The directory the agent lives in, and the gate that keeps its file tools
 * there, guarding against paths such as "../settings". Commands run through
 * the shell are not confined by it.
 *
 */
public class Workspace {

    private final Path root;
    private final Charset defaultCharset;


    public Workspace( Path root, Charset defaultCharset ) throws IOException {
        // The root is stored as a real path so the startsWith check compares it with the link-free
        // form built in resolve.
        this.root = root.toRealPath();
        this.defaultCharset = defaultCharset;
    }

    public Path getRoot() {
        return root;
    }

    public Charset getDefaultCharset() {
        return defaultCharset;
    }

    /**
     * Resolves a path as the agent wrote it. Relative paths are taken from the
     * workspace root; paths escaping it, directly or through a symbolic link,
     * are rejected.
     *
     * @throws MachineException when the path is invalid or escapes the workspace
     */
    public Path resolve( String path ) throws MachineException {
        // A null or blank path means the root.
        if( path == null || path.trim().isEmpty() )
            path = ".";

        Path p;
        try {
            p = Paths.get( path.trim() );
        } catch( InvalidPathException e ) {
            throw new MachineException( "Invalid path '" + path + "': " + e.getMessage() );
        }

        // Absolute paths are accepted too, but only if they lie inside the root.
        if( !p.isAbsolute() )
            p = root.resolve( p );

        // Normalizing removes ".." before the check, e.g. "src/../../x" becomes a sibling of the
        // root and is rejected.
        p = p.normalize();

        // Resolve symbolic links, dangling ones included, so that a
        // link leading out of the workspace is caught as well.
        Path existing = p;
        Path real = p;
        try {
            // Climb to the nearest existing ancestor, so a file about to be created under existing
            // directories can still be checked. A link whose target does not exist yet is followed
            // by hand, since the write would create that target: if root/link points to the missing
            // /tmp/new.txt, the climb goes on from /tmp/new.txt.
            while( existing != null && !Files.exists( existing ) ) {
                if( Files.isSymbolicLink( existing ) && Files.notExists( existing ) )
                    existing = real = existing.resolveSibling( Files.readSymbolicLink( existing ) )
                        .resolve( existing.relativize( real ) );
                else
                    existing = existing.getParent();
            }

            // Example: if root/link points to /tmp, then root/link/new.txt becomes
            // /tmp/new.txt and fails the check below.
            if( existing != null )
                real = existing.toRealPath().resolve( existing.relativize( real ) ).normalize();
        } catch( IOException e ) {
            throw new MachineException( "Cannot resolve path '" + path + "': " + e.getMessage() );
        }

        // Path.startsWith compares whole name elements, so a root /w does not admit /work.
        if( !real.startsWith( root ) )
            throw new MachineException( "Path '" + path + "' is outside the workspace " + root +
                ". Only files inside the workspace can be accessed." );

        // Return the path as given rather than the one with links resolved.
        return p;
    }

    /** The path as shown to the agent: relative to the root, using slashes. */
    public String relative( Path p ) {
        // A path outside the root yields ".." segments here.
        Path rel = root.relativize( p.toAbsolutePath().normalize() );
        String s = rel.toString().replace( '\\', '/' );
        return s.isEmpty() ? "." : s;
    }

}
