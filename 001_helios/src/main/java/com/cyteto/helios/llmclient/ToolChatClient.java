package com.cyteto.helios.llmclient;

import java.io.IOException;
import java.util.List;

/**
 * Protocol-neutral chat client with tool-use support. Each call receives the complete message
 * history and the complete tool list.
 */
public interface ToolChatClient {

    /**
     * Required here, unlike LlmClient where it defaults to an empty string.
     */
    String getModelId();

    ToolChatResponse chat( String systemPrompt, List<ToolChatMessage> messages,
                           List<ToolDefinition> tools ) throws IOException;

}
