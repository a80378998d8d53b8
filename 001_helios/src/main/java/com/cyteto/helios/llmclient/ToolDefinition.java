package com.cyteto.helios.llmclient;

import com.google.gson.JsonObject;

/**
 * A tool as offered to the model: its name, description and the JSON schema of its input.
 */
public class ToolDefinition {

    private final String name;
    private final String description;
    private final JsonObject inputSchema;

    public ToolDefinition( String name, String description, JsonObject inputSchema ) {
        this.name = name;
        this.description = description != null ? description : "";
        this.inputSchema = inputSchema;
    }

    public String getName() {
        return name;
    }

    /** Never null. */
    public String getDescription() {
        return description;
    }

    public JsonObject getInputSchema() {
        return inputSchema;
    }
}
