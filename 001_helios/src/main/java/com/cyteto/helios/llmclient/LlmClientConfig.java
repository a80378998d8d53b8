package com.cyteto.helios.llmclient;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection settings of one LLM or embedding server, as read from a .llmserver file or
 * config.properties. The protocol stays null for the embedding server.
 */
@Getter
@Setter
public class LlmClientConfig {

    private LlmProtocol protocol;
    private String provider;
    private String url;
    private String model;
    private String apiVersion;
    /** Always sent as max_tokens, so it needs a value above 0. */
    private int maxTokens = 4096;
    private String apiKey;
    /** Where the API key came from (a description, never the key itself). */
    private String apiKeySource;

    @Override
    public String toString() {
        // The key itself is never shown, only where it came from.
        return "LlmClientConfig{protocol=" + protocol + ", provider=" + provider + ", url=" + url
                + ", model=" + model + ", apiVersion=" + apiVersion + ", maxTokens=" + maxTokens
                + ", apiKeySource=" + apiKeySource + '}';
    }
}
