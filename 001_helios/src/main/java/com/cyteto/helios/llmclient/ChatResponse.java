/*
 * Holds a reply's text and its token usage in final fields; toString returns only the text, so
 * printing a response shows just the reply.
 */
package com.cyteto.helios.llmclient;

public class ChatResponse {

    private final String text;
    private final TokenUsage tokenUsage;

    public ChatResponse( String text, TokenUsage tokenUsage ) {
        this.text = text;
        this.tokenUsage = tokenUsage;
    }

    public String getText() {
        return text;
    }

    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }

    @Override
    public String toString() {
        return text;
    }
}
