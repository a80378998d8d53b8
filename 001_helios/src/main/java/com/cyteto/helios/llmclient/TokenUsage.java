package com.cyteto.helios.llmclient;

/**
 * Token counts of one or more model calls. Input tokens are the uncached prompt tokens; cache
 * reads and writes are counted apart.
 */
public class TokenUsage {

    private final int inputTokens;
    private final int outputTokens;
    private final int cacheReadTokens;
    private final int cacheWriteTokens;

    public TokenUsage( int inputTokens, int outputTokens ) {
        this( inputTokens, outputTokens, 0, 0 );
    }

    public TokenUsage( int inputTokens, int outputTokens, int cacheReadTokens, int cacheWriteTokens ) {
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.cacheReadTokens = cacheReadTokens;
        this.cacheWriteTokens = cacheWriteTokens;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public int getCacheReadTokens() {
        return cacheReadTokens;
    }

    public int getCacheWriteTokens() {
        return cacheWriteTokens;
    }

    /** The sum of both; null counts as nothing, so the result is this usage. */
    public TokenUsage add( TokenUsage other ) {
        if ( other == null ) {
            return this;
        }
        return new TokenUsage( inputTokens + other.inputTokens, outputTokens + other.outputTokens,
                cacheReadTokens + other.cacheReadTokens, cacheWriteTokens + other.cacheWriteTokens );
    }

    @Override
    public String toString() {
        String s = "in=" + inputTokens + ", out=" + outputTokens;
        if ( cacheReadTokens > 0 || cacheWriteTokens > 0 ) {
            s += ", cacheRead=" + cacheReadTokens + ", cacheWrite=" + cacheWriteTokens;
        }
        return s;
    }
}
