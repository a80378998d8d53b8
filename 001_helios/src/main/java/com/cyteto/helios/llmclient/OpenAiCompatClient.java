package com.cyteto.helios.llmclient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Client for OpenAI chat completions and the servers that speak them (protocol openai and
 * ollama). For protocol azure the same body goes out with an api-key header and the api-version
 * query parameter.
 */
public class OpenAiCompatClient extends HttpLlmClient {

    public OpenAiCompatClient( LlmClientConfig config ) {
        super( config );
    }

    @Override
    public ToolChatResponse chat( String systemPrompt, List<ToolChatMessage> messages,
                                  List<ToolDefinition> tools ) throws IOException {
        String url = config.getUrl();
        Map<String, String> headers = Map.of();
        if ( config.getProtocol() == LlmProtocol.AZURE ) {
            if ( config.getApiVersion() != null ) {
                url += ( url.contains( "?" ) ? "&" : "?" ) + "api-version="
                        + URLEncoder.encode( config.getApiVersion(), StandardCharsets.UTF_8 );
            }
            if ( hasApiKey() ) {
                headers = Map.of( "api-key", config.getApiKey() );
            }
        } else if ( hasApiKey() ) {
            headers = Map.of( "Authorization", "Bearer " + config.getApiKey() );
        }
        return post( url, headers, OpenAiToolCodec.buildRequest( config.getModel(), config.getMaxTokens(),
                systemPrompt, messages, tools ), OpenAiToolCodec::parseResponse );
    }
}
