package com.cyteto.helios.api;

import com.cyteto.helios.llmclient.TokenUsage;

import java.util.List;
import java.util.Map;

/**
 * The agent's answer: the answer itself plus the agent's reasoning, the models it used per role,
 * and the provider of the chat model.
 */
public class AgentAnswer extends Answer {

    private final String thinking;
    private final Map<String, String> modelsUsed;
    private final String provider;

    public AgentAnswer( String thinking, String text, List<String> sources, TokenUsage tokenUsage,
                        Map<String, String> modelsUsed, String provider ) {
        super( text, sources, tokenUsage );
        this.thinking = thinking;
        this.modelsUsed = modelsUsed;
        this.provider = provider;
    }

    public String getThinking() {
        return thinking;
    }

    public Map<String, String> getModelsUsed() {
        return modelsUsed;
    }

    public String getProvider() {
        return provider;
    }
}
