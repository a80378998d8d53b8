package com.cyteto.helios.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post-processes an assistant's answer: inside every Markdown link destination
 * {@code ](url)} in the prose before the first {@code <artifact} tag, unescaped
 * {@code |} characters are escaped as {@code \|}. Everything from the first artifact
 * tag on is kept unchanged.
 */
public class UrlLinkifier {

	private UrlLinkifier() {
	}

	/**
	 * Returns the answer text with pipes in link destinations of the prose escaped.
	 *
	 * @param answerText raw assistant message
	 * @return the processed text, or the input itself if it is null or blank
	 */
	public static String linkify( String answerText ) {
		if( answerText == null || answerText.isBlank() ) {
			return answerText;
		}
		// Only the prose is rewritten; artifact tags are kept exactly as they are.
		Matcher artifactMatcher = ARTIFACT.matcher( answerText );
		// Without an artifact tag, the whole text counts as prose. The match ignores case and
		// needs a word boundary, so "<Artifact " splits the text but "<artifacts" does not.
		int artifactStart = artifactMatcher.find() ? artifactMatcher.start() : answerText.length();
		String prose = answerText.substring( 0, artifactStart );
		String rest = answerText.substring( artifactStart );
		return escapePipesInLinkDestinations( prose ) + rest;
	}

	private static final Pattern ARTIFACT = Pattern.compile(
		"<artifact\\b", Pattern.CASE_INSENSITIVE );

	/** Markdown link/image destination: {@code ](url)} where the url has no nested parens.
	 * Used to find {@code ](...)} so we can escape any {@code |} inside the URL. */
	private static final Pattern LINK_DESTINATION = Pattern.compile(
		"\\]\\(([^()\\n]*)\\)" );

	/**
	 * Replaces unescaped {@code |} with {@code \|} inside every {@code ](url)} link
	 * destination.
	 */
	private static String escapePipesInLinkDestinations( String text ) {
		Matcher m = LINK_DESTINATION.matcher( text );
		StringBuilder sb = new StringBuilder();
		// Destinations that contain a parenthesis or a line break do not match and stay as they
		// are.
		while( m.find() ) {
			String escaped = escapeUnescapedPipes( m.group( 1 ) );
			// quoteReplacement is needed because the replacement contains backslashes and may
			// contain '$', which appendReplacement would otherwise read as group references.
			m.appendReplacement( sb, Matcher.quoteReplacement( "](" + escaped + ")" ) );
		}
		m.appendTail( sb );
		return sb.toString();
	}

	private static String escapeUnescapedPipes( String s ) {
		StringBuilder out = new StringBuilder();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			// Only the character just before a pipe is checked. For example, "a|b\|c" becomes
			// "a\|b\|c".
			if( c == '|' && ( i == 0 || s.charAt( i - 1 ) != '\\' ) ) {
				out.append( '\\' );
			}
			out.append( c );
		}
		return out.toString();
	}
}
