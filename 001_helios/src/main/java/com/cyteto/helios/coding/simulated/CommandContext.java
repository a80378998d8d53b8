package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a command sees: its arguments, the stdin of the process, machine
 * access, the environment, the terminal it runs on - and the stdout (into the
 * buffer) and stderr of the process.
 */
public class CommandContext {

    private final SimulatedMachine os;

    private final String name;

    private final List<String> args;

    private final String stdin;

    private final boolean hasStdin;

    private final Terminal terminal;

    /** The working directory, held in a shared array so that cd persists beyond this command. */
    private final String[] cwd;

    private final Map<String, String> env;

    private final StringBuilder out = new StringBuilder();

    private final StringBuilder err = new StringBuilder();

    CommandContext( SimulatedMachine os,
                    String name,
                    List<String> args,
                    String stdin,
                    boolean hasStdin,
                    String[] cwd,
            Terminal terminal,
            Map<String, String> env ) {

        this.os = os;
        // This is an unmodifiable view: commands cannot change the environment, but changes to the
        // passed map still show through.
        this.env = Collections.unmodifiableMap( env );
        this.terminal = terminal;
        this.name = name;
        // The argument list is kept as passed, not copied.
        this.args = args;
        this.stdin = stdin;
        this.hasStdin = hasStdin;
        // The array is shared with the caller and only element 0 is used, so setCwd is seen after
        // this command ends. It needs at least one element.
        this.cwd = cwd;
    }

    public SimulatedMachine getMachine() {
        return os;
    }

    /** The terminal the command runs on. */
    public Terminal getTerminal() {
        return terminal;
    }

    /** The name the command was invoked under. */
    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    /** The stdin of the process. */
    public String getStdin() {
        return stdin;
    }

    public boolean hasStdin() {
        return hasStdin;
    }

    /** The environment of the process. */
    public Map<String, String> getEnv() {
        return env;
    }

    public String getCwd() {
        return cwd[0];
    }

    public void setCwd( String dir ) {
        cwd[0] = dir;
    }

    /** Resolves a path argument against the working directory and normalizes it. */
    public String resolve( String path ) {
        // The home prefix is expanded first, then the path is made absolute against the current
        // working directory.
        return VirtualPaths.absolute( cwd[0], os.expandHome( path ) );
    }

    /** The entry at a path, or a shell-style ENOENT error. */
    public FileInfo existing( String path ) throws MachineException {
        FileInfo info = os.stat( resolve( path ) );
        if ( info == null ) {
            // The message names the path as typed, not the resolved one, the way a shell reports
            // it.
            throw new MachineException( noSuchFile( path ) );
        }
        return info;
    }

    /** The message for a path that matched no entry. */
    public static String noSuchFile( String path ) {
        String msg = path + ": " + Errno.ENOENT.getText();
        // A glob character marks a pattern that matched nothing, e.g. "*.txt: No such file or
        // directory (no file matches the pattern)".
        if ( path.indexOf( '*' ) >= 0 || path.indexOf( '?' ) >= 0 || path.indexOf( '[' ) >= 0 ) {
            msg += " (no file matches the pattern)";
        }
        return msg;
    }

    public void print( String s ) {
        // stdout only collects into the buffer; nothing is shown until getOutput() is read.
        out.append( s );
    }

    public void println( String s ) {
        out.append( s ).append( '\n' );
    }

    /** Writes "name: message" to the stderr of the process. */
    public void error( String message ) {
        // This uses the name the command was invoked under, so an alias reports itself.
        err.append( name ).append( ": " ).append( message ).append( '\n' );
    }

    public String getOutput() {
        return out.toString();
    }

    public String getErrors() {
        return err.toString();
    }

}
