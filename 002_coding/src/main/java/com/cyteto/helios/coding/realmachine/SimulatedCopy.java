package com.cyteto.helios.coding.realmachine;

import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.simulated.MemoryFileSystem;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * Loads a snapshot of a directory into a {@link MemoryFileSystem} so that a run
 * against a real project can be simulated without saving changes.
 *
 */
public class SimulatedCopy {

    /** Upper bound on the number of files pulled into memory. */
    public static final int MAX_FILES = 20_000;


    private SimulatedCopy() {
    }

    /**
     * Reads all regular files below the given directory into memory. The
     * decoded text is what the agent sees; encodings are not kept because the
     * copy never comes back to disk.
     *
     * @throws IOException when the directory or a file in it cannot be read,
     *     or when it holds more than {@link #MAX_FILES} files
     */
    public static MemoryFileSystem load( Path root, Charset defaultCharset ) throws IOException {
        // The real path gives the description a link-free location and matches the paths the
        // walker returns, so relativize works.
        Path real = root.toRealPath();
        MemoryFileSystem fs = new MemoryFileSystem( "a copy of " + real +
            " in memory; changes are not saved" );

        int n = 0;
        for( Path file : FileWalker.files( real ) ) {
            // Every regular file counts, including binary ones skipped below, so loading fails at
            // the 20,001st file.
            if( ++n > MAX_FILES )
                throw new IOException( "More than " + MAX_FILES + " files below " + real +
                    "; simulate a smaller directory" );

            try {
                // Keys use forward slashes on every platform.
                String rel = real.relativize( file ).toString().replace( '\\', '/' );
                // Only MachineException is caught; an IOException from an unreadable file aborts
                // the whole load.
                fs.put( rel, TextFile.read( file, defaultCharset ).getContent() );
            } catch( MachineException skipped ) {
                // binary or oversized files stay out of the copy
            }
        }

        return fs;
    }

}
