package com.cyteto.helios.api;

import com.cyteto.helios.llmclient.TokenUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer text with the sources it was built from and the tokens it used.
 */
public class Answer {

    private final String text;
    private final List<String> sources;
    private final TokenUsage tokenUsage;

    public Answer( String text, List<String> sources ) {
        this( text, sources, null );
    }

    public Answer( String text, List<String> sources, TokenUsage tokenUsage ) {
        this.text = text;
        this.sources = sources != null ? sources : new ArrayList<>();
        this.tokenUsage = tokenUsage;
    }

    public String getText() {
        return text;
    }

    /** Never null. */
    public List<String> getSources() {
        return sources;
    }

    /** May be null. */
    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }
}
