package com.cyteto.helios.llmclient;

import com.google.gson.JsonObject;

/**
 * A tool invocation requested by the model, normalized across LLM protocols. Both the parsed
 * arguments and the raw argument text are kept, so calls with invalid JSON arguments are not lost.
 */
public class ToolCall {

    private final String id;
    private final String name;
    /** The parsed arguments, or null if the server produced invalid JSON. */
    private final JsonObject arguments;
    /** The arguments exactly as the server sent them. */
    private final String rawArguments;

    public ToolCall( String id, String name, JsonObject arguments ) {
        // Raw text is the serialized arguments, so null arguments give a null raw value.
        this( id, name, arguments, arguments != null ? arguments.toString() : null );
    }

    public ToolCall( String id, String name, JsonObject arguments, String rawArguments ) {
        this.id = id;
        this.name = name;
        this.arguments = arguments;
        this.rawArguments = rawArguments;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The parsed arguments, or null if they could not be parsed as a JSON object. */
    public JsonObject getArguments() {
        return arguments;
    }

    public String getRawArguments() {
        return rawArguments;
    }

    @Override
    public String toString() {
        // Shows the raw text, so arguments that failed to parse stay visible.
        return name + "(" + rawArguments + ")";
    }
}
