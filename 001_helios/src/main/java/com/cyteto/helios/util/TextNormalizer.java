package com.cyteto.helios.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Whitespace and control-character cleanup applied by the text extractors.
 */
public class TextNormalizer {

    /**
     * Collapses each whitespace run to one space and trims. With preserveParagraphs, paragraphs
     * (parts separated by a blank line) are normalized each and joined by one blank line.
     */
    public static String normalize( String text, boolean preserveParagraphs ) {
        if ( text == null ) {
            return null;
        }
        if ( !preserveParagraphs ) {
            return text.replaceAll( "\\s+", " " ).trim();
        }
        return Arrays.stream( text.split( "\\n\\s*\\n" ) )
            .map( p -> p.replaceAll( "\\s+", " " ).trim() )
            .filter( p -> !p.isEmpty() )
            .collect( Collectors.joining( "\n\n" ) );
    }

    /**
     * Removes control characters but keeps line breaks and tabs, so indentation survives.
     */
    public static String removeControlChars( String text ) {
        return text == null ? null : text.replaceAll( "[\\p{Cntrl}&&[^\\n\\r\\t]]", "" );
    }
}
