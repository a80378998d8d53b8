package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.Glob;

import java.util.regex.Pattern;

/**
 * Shell pattern matching (case, [[ == ]], ${v#pat}, globbing). Patterns arrive as
 * ShellExpansion builds them: quoted text is backslash-escaped, unquoted * ? [..] are
 * wildcards. Unlike a {@link Glob}, * and ? also match '/' and newlines.
 */
final class ShellPattern {

    private ShellPattern() {
    }


    static boolean matches( String pattern, String s ) {
        return compile( pattern ).matcher( s ).matches();
    }


    /** An unescaped *, ? or a closed [..] is present. */
    static boolean hasWildcards( String s ) {
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c == '\\' ) {
                i++;
            } else if( c == '*' || c == '?' || (c == '[' && Glob.bracketEnd( s, i ) > 0) ) {
                return true;
            }
        }
        return false;
    }


    /** Quote removal: drops each escaping backslash; the inverse of {@link #escape}. */
    static String unescape( String s ) {
        if( s.indexOf( '\\' ) < 0 ) {
            return s;
        }
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c == '\\' && i + 1 < s.length() ) {
                c = s.charAt( ++i );
            }
            sb.append( c );
        }
        return sb.toString();
    }


    /** Backslash-escapes every character the matcher treats specially. */
    static String escape( String s ) {
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( "\\*?[]".indexOf( c ) >= 0 ) {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }


    /** Regex text; shortest makes * match as little as possible (${v#pat} against ${v##pat}). */
    static String toRegex( String pattern, boolean shortest ) {
        return Glob.toRegex( pattern, false, shortest );
    }


    /** An unanchored, greedy pattern in which * also matches newlines. */
    static Pattern compile( String pattern ) {
        return Pattern.compile( toRegex( pattern, false ), Pattern.DOTALL );
    }

}
