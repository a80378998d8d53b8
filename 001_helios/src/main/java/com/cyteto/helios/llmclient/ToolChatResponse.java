package com.cyteto.helios.llmclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A model reply in a tool chat: its text, the tools it asks to run, why it stopped, and the tokens
 * it used.
 */
public class ToolChatResponse {

    public enum StopReason {
        END_TURN, TOOL_USE, MAX_TOKENS, OTHER
    }

    private final String text;
    private final List<ToolCall> toolCalls;
    private final StopReason stopReason;
    private final TokenUsage tokenUsage;

    public ToolChatResponse( String text, List<ToolCall> toolCalls, StopReason stopReason,
                             TokenUsage tokenUsage ) {
        this.text = text != null ? text : "";
        this.toolCalls = toolCalls != null
                ? Collections.unmodifiableList( new ArrayList<>( toolCalls ) ) : Collections.emptyList();
        this.stopReason = stopReason;
        this.tokenUsage = tokenUsage;
    }

    /** Never null. */
    public String getText() {
        return text;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    /** May be null when the server reported no usage. */
    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }

    /** This reply as the assistant turn of the history. */
    public ToolChatMessage toMessage() {
        return ToolChatMessage.assistant( text, toolCalls );
    }
}
