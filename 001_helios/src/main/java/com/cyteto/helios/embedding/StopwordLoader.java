/*
 * Maps a language code to its stopword set, read from a classpath resource. Each call reads the
 * resource again and returns a new mutable set, so callers may change it without affecting later
 * calls.
 */
package com.cyteto.helios.embedding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the stopword list of a language from the resource stopwords/<language>.txt (one
 * lower-case word a line, "#" starts a comment). "none" gives an empty set.
 */
public class StopwordLoader {

	public static Set<String> getStopwords( String language ) {
		Set<String> stopwords = new HashSet<>();
		// The check ignores case and runs before any lookup, so "None" or "NONE" also returns the
		// empty set.
		if ( "none".equalsIgnoreCase( language ) ) {
			return stopwords;
		}
		// The code is lower-cased, so "DE" and "de" load the same file.
		String resource = "/stopwords/" + language.toLowerCase() + ".txt";
		InputStream in = StopwordLoader.class.getResourceAsStream( resource );
		if ( in == null ) {
			throw new IllegalArgumentException( "Unknown stopword language: " + language + " (use en, de or none)" );
		}
		try ( BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ) ) {
			String line;
			while ( ( line = reader.readLine() ) != null ) {
				// Lines are trimmed before the "#" test, so an indented comment is skipped too.
				// Duplicate words collapse in the set.
				line = line.trim().toLowerCase();
				if ( !line.isEmpty() && !line.startsWith( "#" ) ) {
					stopwords.add( line );
				}
			}
		} catch ( IOException e ) {
			// Wrapping the error as unchecked lets the method declare no checked exception.
			throw new UncheckedIOException( "Could not read " + resource, e );
		}
		return stopwords;
	}
}
