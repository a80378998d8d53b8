package com.cyteto.helios.llmclient;

/**
 * The result of one tool call as sent back to the model, keyed by the id of the call.
 */
public class ToolResult {

    private final String toolCallId;
    private final String content;
    private final boolean error;

    public ToolResult( String toolCallId, String content, boolean error ) {
        this.toolCallId = toolCallId;
        this.content = content != null ? content : "";
        this.error = error;
    }

    public static ToolResult success( String toolCallId, String content ) {
        return new ToolResult( toolCallId, content, false );
    }

    public static ToolResult error( String toolCallId, String content ) {
        return new ToolResult( toolCallId, content, true );
    }

    public String getToolCallId() {
        return toolCallId;
    }

    /** Never null. */
    public String getContent() {
        return content;
    }

    public boolean isError() {
        return error;
    }
}
