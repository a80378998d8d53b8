/*
 * Implements the machine over the real file system, with every path argument passed through
 * Workspace.resolve before it is touched, so file tools stay inside the root. Listing for find and
 * grep goes through walk and FileWalker, and text goes through TextFile, so the charset detected
 * on read is reused when a file is overwritten. exec runs a command line through cmd /c or bash -c
 * in the root, and a reader thread collects stdout and stderr together up to a byte cap. The only
 * state is the workspace and the approval flag, both fixed at construction.
 */
package com.cyteto.helios.coding.realmachine;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.ExecResult;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.FindResult;
import com.cyteto.helios.coding.machine.Glob;
import com.cyteto.helios.coding.machine.GrepMatch;
import com.cyteto.helios.coding.machine.GrepResult;
import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;
import com.cyteto.helios.coding.tools.Text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@link com.cyteto.helios.coding.machine.Machine machine} backed by
 * the real file system: sandboxed to its workspace, with commands run through
 * the operating system's shell.
 *
 * Text files are read as UTF-8 with a fall-back to Latin-15 and written back
 * in the encoding they were read with, so a German or French file survives a
 * round trip intact.
 *
 */
public class RealMachine implements Machine {

    /**
     * Cap on captured command output, 1,048,576 bytes; bytes beyond it are counted and reported,
     * not kept.
     */
    private static final int MAX_OUTPUT_BYTES = 1024 * 1024;

    private final Workspace workspace;
    /**
     * When true, needsApproval asks for approval of EXEC and DELETE operations; other kinds never
     * need it.
     */
    private final boolean approveCommands;


    /**
     * Workspace turns the root into its real path, so a root that does not exist fails here with
     * IOException.
     */
    public RealMachine( Path root, Charset defaultCharset, boolean approveCommands ) throws IOException {
        this.workspace = new Workspace( root, defaultCharset );
        this.approveCommands = approveCommands;
    }

    public Path getRoot() {
        return workspace.getRoot();
    }

    @Override
    public String describe() {
        return "- Project root: " + workspace.getRoot() + ". Paths are relative to it.\n" +
            "- OS: " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + "\n" +
            "- Encoding for new files: " + workspace.getDefaultCharset().name() +
                " (existing files keep theirs)\n" +
            "- list_files and grep skip " + FileWalker.SKIPPED_DIRS + "\n" +
            "- Build, test, git and other installed programs are available through the shell.";
    }

    @Override
    public String describeShell() {
        return "The command runs with " + (isWindows() ? "cmd /c" : "bash -c") + " in the project root; " +
            "use it to build, run tests, use git and other installed programs.";
    }

    @Override
    public FileInfo stat( String path ) throws MachineException {
        Path p = workspace.resolve( path );
        // A missing file yields null rather than an exception, but a path escaping the workspace
        // still throws from resolve.
        if( !Files.exists( p ) )
            return null;
        return info( p );
    }

    private FileInfo info( Path p ) {
        boolean dir = Files.isDirectory( p );
        // Size stays -1 for directories and for files whose size cannot be read.
        long size = -1;
        if( !dir ) {
            try { size = Files.size( p ); } catch( IOException ignored ) { }
        }
        return new FileInfo( workspace.relative( p ), dir, size );
    }

    @Override
    public FindResult find( String dir, String glob, int limit ) throws MachineException {
        Path start = workspace.resolve( dir );
        Glob matcher = new Glob( glob );

        List< FileInfo > files = new ArrayList<>();
        int total = 0;

        for( Path file : walk( start ) ) {
            // The glob is matched against the path relative to the search directory, not the
            // workspace root, with slashes on every OS.
            String relative = slashes( start.relativize( file ) );
            if( matcher.matches( relative ) ) {
                // Only the first limit hits are kept, but total counts all of them: with limit 50
                // and 120 hits the result holds 50 entries and total 120.
                if( files.size() < limit )
                    files.add( info( file ) );
                total++;
            }
        }

        return new FindResult( files, total );
    }

    @Override
    public GrepResult grep( String regex, boolean ignoreCase, String path, String glob, int limit )
            throws MachineException {
        // UNICODE_CASE is added so case folding also covers non-ASCII letters such as umlauts.
        Pattern pattern = Pattern.compile( regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0 );

        Path start = workspace.resolve( path );
        // When path names a single file, the glob is matched relative to its parent, so a glob on
        // file names still applies to that file.
        Path base = Files.isDirectory( start ) ? start : start.getParent();
        Glob matcher = glob != null ? new Glob( glob ) : null;

        List< GrepMatch > matches = new ArrayList<>();
        int total = 0;
        int files = 0;

        for( Path file : walk( start ) ) {
            if( matcher != null ) {
                String relative = slashes( base.relativize( file ) );
                if( !matcher.matches( relative ) )
                    continue;
            }

            String text;
            try {
                text = TextFile.read( file, workspace.getDefaultCharset() ).getContent();
            } catch( MachineException | IOException ignored ) {
                // binary, oversized and unreadable files hold nothing to grep
                continue;
            }

            String[] lines = Text.lines( text );
            boolean fileMatched = false;

            // Line numbers reported are 1-based; files counts each file once however many lines
            // match in it.
            for( int i = 0; i < lines.length; i++ ) {
                Matcher m = pattern.matcher( lines[ i ] );
                if( m.find() ) {
                    if( !fileMatched ) {
                        fileMatched = true;
                        files++;
                    }
                    // As in find, matches stop at limit while total and files keep counting every
                    // hit.
                    if( matches.size() < limit )
                        matches.add( new GrepMatch( workspace.relative( file ), i + 1, lines[ i ] ) );
                    total++;
                }
            }
        }

        return new GrepResult( matches, total, files );
    }

    @Override
    public String readText( String path ) throws MachineException {
        Path p = workspace.resolve( path );

        // Directories and missing paths both get this message.
        if( !Files.isRegularFile( p ) )
            throw new MachineException( "File not found: " + path );

        try {
            return TextFile.read( p, workspace.getDefaultCharset() ).getContent();
        } catch( IOException e ) {
            throw new MachineException( "Cannot read " + path + ": " + e, e );
        }
    }

    @Override
    public String writeText( String path, String content ) throws MachineException {
        Path p = workspace.resolve( path );

        if( Files.isDirectory( p ) )
            throw new MachineException( path + " is a directory." );

        try {
            // Existing files keep their encoding.
            Charset charset = Files.exists( p )
                ? TextFile.read( p, workspace.getDefaultCharset() ).getCharset()
                : workspace.getDefaultCharset();
            TextFile.write( p, content, charset );
        } catch( IOException e ) {
            throw new MachineException( "Cannot write " + path + ": " + e, e );
        }

        return workspace.relative( p );
    }

    @Override
    public void delete( String path ) throws MachineException {
        Path p = workspace.resolve( path );

        // The directory check comes before the existence check, so a directory gets EISDIR, never
        // ENOENT.
        if( Files.isDirectory( p ) )
            throw new MachineException( Errno.EISDIR, path, "only files are deleted" );
        if( !Files.exists( p ) )
            throw new MachineException( Errno.ENOENT, path, null );

        try {
            Files.delete( p );
        } catch( IOException e ) {
            throw new MachineException( "Cannot delete " + path + ": " + e, e );
        }
    }

    @Override
    public ExecResult exec( String commandLine, int timeoutSeconds ) throws MachineException {
        List< String > cmd = new ArrayList<>();
        if( isWindows() ) {
            cmd.add( "cmd" );
            cmd.add( "/c" );
        } else {
            cmd.add( "bash" );
            cmd.add( "-c" );
        }
        cmd.add( commandLine );

        ProcessBuilder pb = new ProcessBuilder( cmd );
        // The command starts in the root but is not confined to it; Workspace guards only the file
        // tools.
        pb.directory( workspace.getRoot().toFile() );
        // stderr is merged into stdout so one reader thread suffices and the output keeps its
        // interleaving.
        pb.redirectErrorStream( true );

        Process process;
        try {
            process = pb.start();
            // Closing stdin at once makes a command that reads input see end of file instead of
            // waiting forever.
            process.getOutputStream().close();
        } catch( IOException e ) {
            throw new MachineException( "Cannot start the command: " + e.getMessage(), e );
        }

        // Drained on a separate thread so that long output cannot fill the pipe
        // buffer and block the process while we wait for it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array, since the anonymous class cannot assign a captured local; it is
        // only touched under the out lock.
        long[] dropped = new long[ 1 ];
        Thread reader = new Thread( new Runnable() {

            @Override
            public void run() {
                byte[] buf = new byte[ 8192 ];
                int n;
                try {
                    InputStream in = process.getInputStream();
                    while( (n = in.read( buf )) > 0 ) {
                        synchronized( out ) {
                            // Example: with 1,045,000 bytes kept and an 8,192-byte read, 3,576
                            // bytes are written and 4,616 added to dropped; once full, keep is
                            // clamped to 0.
                            int keep = Math.max( 0, Math.min( n, MAX_OUTPUT_BYTES - out.size() ) );
                            out.write( buf, 0, keep );
                            dropped[ 0 ] += n - keep;
                        }
                    }
                } catch( IOException ignored ) {
                }
            }
        }, "exec-output" );
        // Daemon, so a reader stuck on a pipe held by a surviving child cannot keep the JVM alive.
        reader.setDaemon( true );
        reader.start();

        boolean finished;
        try {
            finished = process.waitFor( timeoutSeconds, TimeUnit.SECONDS );
            if( !finished )
                killTree( process );
            // The join lets the reader take output still in the pipe after exit; after 5 seconds
            // it gives up and the output may be partial.
            reader.join( 5000 );
        } catch( InterruptedException e ) {
            killTree( process );
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new MachineException( "Interrupted by the user; the command was killed." );
        }

        String output;
        // Locked because the reader may still be running if the join timed out.
        synchronized( out ) {
            output = new String( out.toByteArray(), consoleCharset() );
            if( dropped[ 0 ] > 0 )
                output += "\n[... " + dropped[ 0 ] + " more bytes of output dropped ...]";
        }

        // exitValue is only asked for when the process finished; on timeout it was killed and only
        // the output is returned.
        return finished ? ExecResult.exited( output, process.exitValue() ) : ExecResult.timedOut( output );
    }

    @Override
    public boolean canInterruptExec() {
        return true;
    }

    @Override
    public boolean needsApproval( Operation operation ) {
        Operation.Kind kind = operation.getKind();
        return (kind == Operation.Kind.EXEC || kind == Operation.Kind.DELETE) && approveCommands;
    }


    private List< Path > walk( Path start ) throws MachineException {
        try {
            return FileWalker.files( start );
        } catch( IOException e ) {
            // IOException from the walk, e.g. an unlistable start directory, becomes a
            // MachineException naming the path relative to the root.
            throw new MachineException( "Cannot list " + workspace.relative( start ) +
                ": " + e.getMessage(), e );
        }
    }

    private static String slashes( Path relative ) {
        // Backslashes become slashes so Windows paths match the same globs and read the same as
        // elsewhere.
        return relative.toString().replace( '\\', '/' );
    }

    /** Kills the process and all its descendants; children do not die with their parent. */
    private static void killTree( Process process ) {
        // The descendants are collected while the parent still runs, then the parent is killed
        // last.
        process.descendants().forEach( ProcessHandle::destroyForcibly );
        process.destroyForcibly();
    }

    private static boolean isWindows() {
        // The empty default keeps toLowerCase from failing when the property is absent.
        return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "windows" );
    }

    /**
     * The charset that console output is decoded with. Command-line tools write
     * in the OS encoding, umlauts included, which Java reports through the
     * native.encoding property.
     */
    private static Charset consoleCharset() {
        String name = System.getProperty( "native.encoding" );
        try {
            // An absent property falls back to the JVM default charset, as does an unknown or
            // malformed name, which makes Charset.forName throw.
            return name != null ? Charset.forName( name ) : Charset.defaultCharset();
        } catch( RuntimeException e ) {
            return Charset.defaultCharset();
        }
    }

}
