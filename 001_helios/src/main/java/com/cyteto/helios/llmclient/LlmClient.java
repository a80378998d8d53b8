/*
 * Contract for a plain chat call, with or without prior history; getModelId returns an empty
 * string unless an implementation overrides it.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.llm.Message;

import java.io.IOException;
import java.util.List;

public interface LlmClient {

    default String getModelId() {
        return "";
    }

    ChatResponse chat(String systemPrompt, String userMessage) throws IOException;

    ChatResponse chat( String systemPrompt, List<Message> history, String userMessage ) throws IOException;

}
