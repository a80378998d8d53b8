/*
 * Checks that TokenUsage.add sums each count and returns the receiver when given null.
 */
package com.cyteto.helios.llmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TokenUsageTest {

    @Test
    void addSumsAllCountsAndKeepsTheSumForNull() {
        // The two-argument usage adds no cache counts, so the sum keeps 5 and 1, with 10+3=13
        // input and 2+4=6 output.
        TokenUsage sum = new TokenUsage( 10, 2, 5, 1 ).add( new TokenUsage( 3, 4 ) );
        assertEquals( 13, sum.getInputTokens() );
        assertEquals( 6, sum.getOutputTokens() );
        assertEquals( 5, sum.getCacheReadTokens() );
        assertEquals( 1, sum.getCacheWriteTokens() );
        assertSame( sum, sum.add( null ) );
    }
}
