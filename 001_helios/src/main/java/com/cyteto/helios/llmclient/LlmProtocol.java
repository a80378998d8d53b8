/*
 * The three wire dialects a client can speak, chosen by name in the loader.
 */
package com.cyteto.helios.llmclient;

public enum LlmProtocol {
    OPENAI,
    AZURE,
    CLAUDE
}
