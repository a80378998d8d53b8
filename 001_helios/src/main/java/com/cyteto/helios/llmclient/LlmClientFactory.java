/*
 * Maps the configured protocol to a client. OPENAI and AZURE share OpenAiCompatClient, and CLAUDE
 * gets ClaudeLlmClient. Both methods switch identically: one returns the plain LlmClient view, the
 * other the ToolChatClient view.
 */
package com.cyteto.helios.llmclient;

/**
 * Factory for the LLM client implementations, selected by the configured protocol.
 */
public class LlmClientFactory {

    public static LlmClient create(LlmClientConfig config) {
        // A null protocol throws NullPointerException at the switch and never reaches the default
        // branch.
        switch (config.getProtocol()) {
            case OPENAI:
            case AZURE:
                return new OpenAiCompatClient(config);
            case CLAUDE:
                return new ClaudeLlmClient(config);
            default:
                throw new IllegalArgumentException("Unknown protocol: " + config.getProtocol());
        }
    }

    public static ToolChatClient createToolClient( LlmClientConfig config ) {
        switch (config.getProtocol()) {
            case OPENAI:
            case AZURE:
                return new OpenAiCompatClient(config);
            case CLAUDE:
                return new ClaudeLlmClient(config);
            default:
                throw new IllegalArgumentException("Unknown protocol: " + config.getProtocol());
        }
    }
}
