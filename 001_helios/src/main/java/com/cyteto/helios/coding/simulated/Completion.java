package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.FileInfo;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shell's TAB completion. A pure function over the machine: complete a
 * unique match with a trailing space, complete a common prefix of several
 * matches, and otherwise report the candidates (up to a limit).
 */
public final class Completion {

    /** The most candidates reported at once. */
    public static final int MAX_CANDIDATES = 200;

    private final String line;

    private final List<String> candidates;

    private Completion( String line, List<String> candidates ) {
        this.line = line;
        this.candidates = candidates;
    }

    /**
     * The input line after completion. Unchanged if there was nothing to complete.
     */
    public String getLine() {
        return line;
    }

    /** The matches to show to the user - only if a prefix completion was not possible. */
    public List<String> getCandidates() {
        return candidates;
    }

    /**
     * Completes the line. atShellPrompt decides whether a word in command
     * position completes as a command (builtins and commands) and whether
     * other words complete as paths; words starting with /, ~ or . always
     * complete as paths.
     */
    public static Completion complete( SimulatedMachine os, String line, boolean atShellPrompt ) {

        // The word under the cursor: everything after the last separator.
        int start = line.length();
        // The cursor is taken to be at the end of the line. For "ls src/Ma", before is "ls " and
        // word is "src/Ma"; a trailing space gives an empty word.
        while ( start > 0 && !isSeparator( line.charAt( start - 1 ) ) ) {
            start--;
        }
        String before = line.substring( 0, start );
        String word = line.substring( start );

        // Outside the shell prompt only words with a path sign complete.
        boolean path = word.startsWith( "/" ) || word.startsWith( "~" ) || word.startsWith( "." );

        // The line stays unchanged when there is nothing to complete in this mode.
        if ( !atShellPrompt && !path ) {
            return new Completion( line, Collections.emptyList() );
        }

        // A bare "~" only gets its slash, so the next TAB lists the home directory.
        if ( word.equals( "~" ) ) {
            return new Completion( line + "/", Collections.emptyList() );
        }

        String trimmed = before.trim();
        // The first word, or one after |, ; or & (so also after &&), completes as a command. A
        // word with a slash or a leading ~ or . is always a path.
        boolean commandPosition = atShellPrompt && word.indexOf( '/' ) < 0 && !word.startsWith( "~" )
                && !word.startsWith( "." )
                && ( trimmed.isEmpty()
                        || trimmed.endsWith( "|" )
                        || trimmed.endsWith( ";" )
                        || trimmed.endsWith( "&" ) );

        // The directory part of the word as typed, kept verbatim in the completed line.
        String dirPart = "";
        List<String> names = new ArrayList<>();
        List<String> matches = new ArrayList<>();

        if ( commandPosition ) {
            for ( Command c : os.getCommands() ) {
                names.add( c.getName() );
            }
            names.addAll( ShellBuiltins.names() );
        } else {
            // The path exactly as typed, split at the last slash.
            int slash = word.lastIndexOf( '/' );
            // For "src/Ma", dirPart is "src/" and the listed dir is "src". For "/us" it is "/".
            // For "Ma" it is ".".
            dirPart = slash < 0 ? "" : word.substring( 0, slash + 1 );
            String dir = dirPart.isEmpty() ? "."
                    : dirPart.length() == 1 ? "/" : dirPart.substring( 0, dirPart.length() - 1 );

            try {
                for ( FileInfo child : os.list( dir ) ) {
                    // Directories carry a trailing "/", so a unique match leaves the cursor ready
                    // to go inside.
                    names.add( VirtualPaths.name( child.getPath() ) + ( child.isDirectory() ? "/" : "" ) );
                }
            } catch ( MachineException e ) {
                // Nothing to complete from a directory that cannot be listed.
                return new Completion( line, Collections.emptyList() );
            }
        }

        // Only the part after the last slash is matched against entry names.
        String prefix = word.substring( dirPart.length() );

        // Hidden entries complete only against an explicit dot.
        for ( String name : names ) {
            if ( !name.startsWith( prefix ) ) {
                continue;
            }
            // Hidden names are skipped unless the typed prefix starts with a dot.
            if ( name.startsWith( "." ) && !prefix.startsWith( "." ) ) {
                continue;
            }
            // A builtin and a command may share a name; each name is offered only once.
            if ( !matches.contains( name ) ) {
                matches.add( name );
            }
        }
        // Sorting gives a stable candidate order and a stable first entry for commonPrefix.
        Collections.sort( matches );

        if ( matches.isEmpty() ) {
            return new Completion( line, Collections.emptyList() );
        }

        if ( matches.size() == 1 ) {
            String name = matches.get( 0 );
            // Directories get no trailing space, so completion can go on inside them.
            return new Completion( before + dirPart + name + ( name.endsWith( "/" ) ? "" : " " ),
                    Collections.emptyList() );
        }

        // Several matches: extend to the common prefix if that adds something,
        // otherwise report the candidates - capped. The input line stays unchanged then.
        String common = commonPrefix( matches );
        // With matches "Main.java" and "Makefile", prefix "M" extends to "Ma". Prefix "Ma" gains
        // nothing, so the candidates are shown instead.
        if ( common.length() > prefix.length() ) {
            return new Completion( before + dirPart + common, Collections.emptyList() );
        }
        // subList is a view of the first 200 names in sorted order.
        return new Completion( line, matches.size() > MAX_CANDIDATES
                ? matches.subList( 0, MAX_CANDIDATES ) : matches );
    }

    /** What separates the words of a command line - never part of a completion. */
    private static boolean isSeparator( char c ) {
        // Quotes are not separators, so a quoted path containing spaces completes only from its
        // last word.
        return Character.isWhitespace( c ) || c == '|' || c == ';' || c == '&'
                || c == '<' || c == '>';
    }

    private static String commonPrefix( List<String> names ) {
        // This needs a non-empty list; it is only called with two or more matches.
        String common = names.get( 0 );
        for ( String n : names ) {
            int i = 0;
            while ( i < common.length() && i < n.length() && common.charAt( i ) == n.charAt( i ) ) {
                i++;
            }
            common = common.substring( 0, i );
        }
        return common;
    }

}
