/*
 * Sends one tool chat to the Messages API. Headers are built anew on every call from the current
 * config. ClaudeToolCodec builds the request body and parses the reply, and the shared post method
 * does the HTTP exchange.
 */
package com.cyteto.helios.llmclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the Anthropic Messages API (protocol claude). The api-version of the config, when
 * set, is sent as anthropic-version.
 */
public class ClaudeLlmClient extends HttpLlmClient {

    /**
     * The version sent when the config gives none.
     */
    private static final String ANTHROPIC_VERSION = "2023-06-01";

    public ClaudeLlmClient( LlmClientConfig config ) {
        super( config );
    }

    @Override
    public ToolChatResponse chat( String systemPrompt, List<ToolChatMessage> messages,
                                  List<ToolDefinition> tools ) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // Only a null version falls back to the default; an empty string is sent as it is.
        headers.put( "anthropic-version", config.getApiVersion() != null ? config.getApiVersion() : ANTHROPIC_VERSION );
        // A blank key sends no x-api-key header at all.
        if ( hasApiKey() ) {
            headers.put( "x-api-key", config.getApiKey() );
        }
        return post( config.getUrl(), headers, ClaudeToolCodec.buildRequest( config.getModel(), config.getMaxTokens(),
                systemPrompt, messages, tools ), ClaudeToolCodec::parseResponse );
    }
}
