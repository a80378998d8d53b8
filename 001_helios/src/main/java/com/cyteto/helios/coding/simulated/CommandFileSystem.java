package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Errno;
import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated operating system's command table as a file system: each
 * command is an executable file, so stat discovers commands and reading one
 * shows what it is.
 *
 * <p>The commands are built into the machine and nothing writes here -
 * writes fail with EROFS.</p>
 */
public class CommandFileSystem implements VirtualFileSystem {

    private final SimulatedMachine os;

    public CommandFileSystem( SimulatedMachine os ) {
        this.os = os;
    }

    @Override
    public FileInfo stat( String path ) {
        if ( path.isEmpty() ) {
            // The root of this file system is a directory.
            return new FileInfo( "", true, -1L, "r-x", "root", null );
        }

        // Paths with a slash name no command.
        Command c = path.indexOf( '/' ) < 0 ? os.getCommand( path ) : null;
        // An unknown name gives null, not an exception; callers treat null as "no such entry".
        return c == null ? null : info( c );
    }

    @Override
    public List<FileInfo> list( String path ) throws MachineException {
        // Listing a command gives ENOTDIR and an unknown name gives ENOENT, e.g. "grep" versus
        // "nope".
        if ( !path.isEmpty() ) {
            // Only the root is a directory; commands are files.
            throw stat( path ) != null
                    ? new MachineException( Errno.ENOTDIR, path, null )
                    : new MachineException( Errno.ENOENT, path, null );
        }
        List<FileInfo> result = new ArrayList<>();
        for ( Command c : os.getCommands() ) {
            result.add( info( c ) );
        }
        return result;
    }

    @Override
    public String read( String path ) throws MachineException {
        if ( path.isEmpty() ) {
            // The root is the only directory, so reading it fails with EISDIR.
            throw new MachineException( Errno.EISDIR, path, null );
        }
        // This is the same rule as stat: a name with a slash is never a command.
        Command c = path.indexOf( '/' ) < 0 ? os.getCommand( path ) : null;
        if ( c == null ) {
            throw new MachineException( Errno.ENOENT, path, null );
        }
        return content( c );
    }

    @Override
    public String write( String path, String content ) throws MachineException {
        // Every path is rejected, the root and unknown names included.
        throw new MachineException( Errno.EROFS, path, "the commands are built into this machine" );
    }

    @Override
    public String describe() {
        return "the commands of this machine, one executable file each";
    }

    private static FileInfo info( Command c ) {
        // The size is the length of the generated content, so stat agrees with what read returns.
        return new FileInfo( c.getName(), false, content( c ).length(), "r-x", "root", c.getSummary() );
    }

    /** The file content of a command - a short description of how to run it. */
    static String content( Command c ) {
        // For "grep" this says it can be run as grep or /usr/bin/grep, and that grep --help shows
        // how.
        return "# " + c.getName() + ": " + c.getSummary() + "\n"
                + "# Built into this machine. Run it as " + c.getName() + " (or "
                + SimulatedMachine.BIN + "/" + c.getName() + "); " + c.getName() + " --help shows how.\n";
    }

}
