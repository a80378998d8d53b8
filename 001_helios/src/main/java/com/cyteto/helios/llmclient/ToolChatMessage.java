/*
 * Chat turn shared by the tool clients, fixed after construction. The constructor turns null text
 * into an empty string and null lists into empty lists, and copies given lists into unmodifiable
 * ones. It rejects user turns carrying tool calls and assistant turns carrying tool results. The
 * factories build the three common shapes. A toolResults message has empty text, which
 * OpenAiToolCodec sends as tool messages only.
 */
package com.cyteto.helios.llmclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A protocol-neutral chat message. Model turns may request tools; user turns may carry tool
 * results.
 */
public class ToolChatMessage {

    public enum Role {
        USER, ASSISTANT
    }

    private final Role role;
    private final String text;
    private final List<ToolCall> toolCalls;
    private final List<ToolResult> toolResults;

    public ToolChatMessage( Role role, String text, List<ToolCall> toolCalls,
                            List<ToolResult> toolResults ) {
        this.role = role;
        this.text = text != null ? text : "";
        // Copying first means later changes to the caller's list do not reach this message.
        this.toolCalls = toolCalls != null
                ? Collections.unmodifiableList( new ArrayList<>( toolCalls ) ) : Collections.emptyList();
        this.toolResults = toolResults != null
                ? Collections.unmodifiableList( new ArrayList<>( toolResults ) ) : Collections.emptyList();

        // The checks run on the normalized lists, so passing null for the forbidden list is always
        // accepted.
        if ( role == Role.USER && !this.toolCalls.isEmpty() ) {
            throw new IllegalArgumentException( "A user message cannot carry tool calls" );
        }
        if ( role == Role.ASSISTANT && !this.toolResults.isEmpty() ) {
            throw new IllegalArgumentException( "An assistant message cannot carry tool results" );
        }
    }

    public static ToolChatMessage user( String text ) {
        return new ToolChatMessage( Role.USER, text, null, null );
    }

    public static ToolChatMessage assistant( String text, List<ToolCall> toolCalls ) {
        return new ToolChatMessage( Role.ASSISTANT, text, toolCalls, null );
    }

    /** A user message carrying the results of a previously requested tool run. */
    public static ToolChatMessage toolResults( List<ToolResult> results ) {
        return new ToolChatMessage( Role.USER, "", null, results );
    }

    public Role getRole() {
        return role;
    }

    public String getText() {
        return text;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public List<ToolResult> getToolResults() {
        return toolResults;
    }
}
