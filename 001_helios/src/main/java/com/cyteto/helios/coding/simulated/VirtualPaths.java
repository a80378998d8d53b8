package com.cyteto.helios.coding.simulated;

import java.util.ArrayDeque;
import java.util.Deque;

/** Helpers for the '/'-separated paths of the simulated machine. */
final class VirtualPaths {

    private VirtualPaths() {
    }


    /**
     * path taken from base when relative, with ".", ".." (which stops at the root), "//" and a
     * trailing '/' resolved. Always starts with '/'; the root is "/".
     */
    static String absolute( String base, String path ) {
        String full = path.startsWith( "/" ) ? path : base + "/" + path;
        Deque<String> parts = new ArrayDeque<>();
        for( String s : full.split( "/" ) ) {
            if( s.equals( ".." ) ) {
                parts.pollLast();
            } else if( !s.isEmpty() && !s.equals( "." ) ) {
                parts.addLast( s );
            }
        }
        return "/" + String.join( "/", parts );
    }


    /** dir/name, without "//" at the root; name may hold further segments. */
    static String child( String dir, String name ) {
        return dir.endsWith( "/" ) ? dir + name : dir + "/" + name;
    }


    /** "/usr/bin/ls" gives "/usr/bin", "/x" gives "/". */
    static String parent( String path ) {
        int slash = path.lastIndexOf( '/' );
        return slash > 0 ? path.substring( 0, slash ) : "/";
    }


    /** The last segment; a bare name is itself. */
    static String name( String path ) {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }


    /** The rest of path below base, without a leading '/'; "" when they are equal. */
    static String relative( String base, String path ) {
        if( path.equals( base ) ) {
            return "";
        }
        return path.substring( base.equals( "/" ) ? 1 : base.length() + 1 );
    }


    /** Whether path equals dir or lies below it, segment by segment. */
    static boolean isAtOrBelow( String path, String dir ) {
        return path.equals( dir ) || dir.equals( "/" ) || path.startsWith( dir + "/" );
    }

}
