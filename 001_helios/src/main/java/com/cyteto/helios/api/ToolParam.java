/*
 * Holds one tool parameter's name, type and description; NativeToolLoop turns each into a JSON
 * schema property, where the type chooses the schema and the description is copied in.
 */
package com.cyteto.helios.api;

/**
 * One named parameter of a {@link Tool}.
 */
public class ToolParam {

    private final String name;
    private final ToolParamType type;
    private final String description;

    public ToolParam( String name, ToolParamType type, String description ) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public ToolParamType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
