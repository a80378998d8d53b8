package com.cyteto.helios.util;

/**
 * Utility class for token counting using simple whitespace tokenization.
 * Counts tokens by splitting on whitespace boundaries.
 */
public class TokenCounter {

  /**
   * Count the number of tokens in the given text using whitespace tokenization.
   * Tokens are separated by whitespace characters (spaces, tabs, newlines, etc.).
   *
   * @param text The text to count tokens in
   * @return The number of tokens
   */
  public static int countTokens( String text ) {

    // Trimming before the split matters: " a b".split("\\s+") would give an empty first token and
    // count 3 instead of 2.
    if ( text == null || text.trim().isEmpty() ) {
      return 0;
    }

    String[] tokens = text.trim().split( "\\s+" );
    return tokens.length;
  }

  /**
   * Get a substring containing the specified number of tokens
   * starting from the given token index.
   *
   * @param text The text to extract from
   * @param startToken The starting token index (0-based)
   * @param tokenCount The number of tokens to extract
   * @return A substring containing the specified tokens, or empty string if indices are out of bounds
   */
  public static String getTokenSubstring( String text, int startToken, int tokenCount ) {

    if ( text == null || text.isEmpty() ) {
      return "";
    }

    // Tokens are rejoined below with single spaces, so the original whitespace is not kept:
    // "a\t\tb" with start 0 and count 2 gives "a b". Trimmed first, as in countTokens.
    String[] tokens = text.trim().split( "\\s+" );

    if ( startToken >= tokens.length ) {
      return "";
    }

    // Clamped so a count past the end returns only the remaining tokens: with 5 tokens, start 3
    // and count 10, tokens 3 and 4 are returned.
    int endToken = Math.min( startToken + tokenCount, tokens.length );

    StringBuilder result = new StringBuilder();
    for ( int i = startToken; i < endToken; i++ ) {
      if ( i > startToken ) {
        result.append( " " );
      }
      result.append( tokens[i] );
    }

    return result.toString();
  }

  /**
   * Get the last N tokens from the given text.
   *
   * @param text The text to extract from
   * @param tokenCount The number of tokens to retrieve from the end
   * @return A substring containing the last N tokens
   */
  public static String getLastTokens( String text, int tokenCount ) {

    if ( text == null || text.isEmpty() || tokenCount <= 0 ) {
      return "";
    }

    String[] tokens = text.trim().split( "\\s+" );

    // Asking for at least every token returns the text unchanged, with its original whitespace.
    if ( tokenCount >= tokens.length ) {
      return text;
    }

    // With 5 tokens and tokenCount 2, startToken is 3.
    int startToken = tokens.length - tokenCount;
    return getTokenSubstring( text, startToken, tokenCount );
  }
}
