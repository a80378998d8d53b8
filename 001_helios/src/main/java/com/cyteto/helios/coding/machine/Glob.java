package com.cyteto.helios.coding.machine;

import java.util.regex.Pattern;

/**
 * A file name pattern: {@code *} matches within one path segment, {@code **} across
 * directories ({@code src/**}{@code /*.java}), {@code ?} one character, {@code [abc]},
 * {@code [a-z]} and {@code [!abc]} one of a set, and a backslash quotes the next character.
 * A pattern without a slash is matched against the last segment of the path, so
 * {@code *.java} finds Java files at any depth.
 */
public class Glob {

    private final Pattern pattern;
    private final boolean nameOnly;

    public Glob( String glob ) {
        this.pattern = Pattern.compile( toRegex( glob ) );
        this.nameOnly = glob.indexOf( '/' ) < 0;
    }

    /** Whether the whole path (a '/'-separated relative path) matches. */
    public boolean matches( String path ) {
        if( nameOnly ) {
            path = path.substring( path.lastIndexOf( '/' ) + 1 );
        }
        return pattern.matcher( path ).matches();
    }

    /** The regex for a glob in which a single {@code *} is exactly {@code [^/]*}. */
    public static String toRegex( String glob ) {
        return toRegex( glob, true, false );
    }

    /**
     * The one glob translator, shared with the simulated shell's patterns. With paths set,
     * {@code *} and {@code ?} stay within a segment and {@code **} crosses them; without, they
     * match any character. lazy makes {@code *} match as little as possible.
     */
    public static String toRegex( String glob, boolean paths, boolean lazy ) {
        StringBuilder re = new StringBuilder();
        String star = (paths ? "[^/]*" : ".*") + (lazy ? "?" : "");
        for( int i = 0; i < glob.length(); i++ ) {
            char c = glob.charAt( i );
            if( c == '\\' && i + 1 < glob.length() ) {
                re.append( literal( glob.charAt( ++i ) ) );
            } else if( c == '*' && paths && glob.startsWith( "**", i ) ) {
                // "**/" also matches no directory at all: "src/**/A.java" finds src/A.java.
                boolean dirs = glob.startsWith( "**/", i );
                re.append( dirs ? "(?:.*/)?" : ".*" );
                i += dirs ? 2 : 1;
            } else if( c == '*' ) {
                re.append( star );
            } else if( c == '?' ) {
                re.append( paths ? "[^/]" : "." );
            } else if( c == '[' && bracketEnd( glob, i ) > 0 ) {
                int end = bracketEnd( glob, i );
                re.append( bracket( glob.substring( i + 1, end ) ) );
                i = end;
            } else {
                re.append( literal( c ) );
            }
        }
        return re.toString();
    }

    /**
     * The index of the ']' that closes the bracket expression opening at start, or -1. A ']'
     * right after "[", "[!" or "[^" is a member, not the end.
     */
    public static int bracketEnd( String glob, int start ) {
        int i = start + 1;
        if( i < glob.length() && (glob.charAt( i ) == '!' || glob.charAt( i ) == '^') ) {
            i++;
        }
        if( i < glob.length() && glob.charAt( i ) == ']' ) {
            i++;
        }
        for( ; i < glob.length(); i++ ) {
            char c = glob.charAt( i );
            if( c == '\\' ) {
                i++;
            } else if( c == '[' && glob.startsWith( "[:", i ) && glob.indexOf( ":]", i + 2 ) > 0 ) {
                i = glob.indexOf( ":]", i + 2 ) + 1;
            } else if( c == ']' ) {
                return i;
            }
        }
        return -1;
    }

    /** A regex class for the inside of a bracket expression, with POSIX classes like [:digit:]. */
    private static String bracket( String set ) {
        StringBuilder re = new StringBuilder( "[" );
        int i = 0;
        if( !set.isEmpty() && (set.charAt( 0 ) == '!' || set.charAt( 0 ) == '^') ) {
            re.append( '^' );
            i = 1;
        }
        for( ; i < set.length(); i++ ) {
            char c = set.charAt( i );
            if( c == '[' && set.startsWith( "[:", i ) && set.indexOf( ":]", i ) > 0 ) {
                String name = set.substring( i + 2, set.indexOf( ":]", i ) );
                re.append( "\\p{" ).append( name.equals( "xdigit" ) ? "XDigit"
                    : Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) ).append( '}' );
                i = set.indexOf( ":]", i ) + 1;
            } else if( c == '-' ) {
                re.append( '-' );
            } else {
                if( c == '\\' && i + 1 < set.length() ) {
                    c = set.charAt( ++i );
                }
                // Everything else is literal, also regex specials like '[', '&' and '^'.
                re.append( literal( c ) );
            }
        }
        return re.append( ']' ).toString();
    }

    /** A character as a regex that matches only itself. */
    private static String literal( char c ) {
        return Character.isLetterOrDigit( c ) || c > 127 ? String.valueOf( c ) : "\\" + c;
    }

}
