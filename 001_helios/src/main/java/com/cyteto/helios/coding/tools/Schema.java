/*
 * A fluent builder: each string, integer or bool call adds a typed, described property and, when
 * required, appends its name to the required list in call order. build wraps both lists into one
 * object schema.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Builds the JSON schema of a tool's arguments: an object with typed, described properties. */
public class Schema {

    private final JsonObject properties = new JsonObject();
    private final JsonArray required = new JsonArray();

    public Schema string(String name, String description, boolean isRequired) {
        return property(name, "string", description, isRequired);
    }

    public Schema integer(String name, String description, boolean isRequired) {
        return property(name, "integer", description, isRequired);
    }

    public Schema bool(String name, String description, boolean isRequired) {
        return property(name, "boolean", description, isRequired);
    }

    public JsonObject build() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        // Deep copies keep each built schema apart from the builder, so later property calls or a
        // second build do not change a schema already returned.
        schema.add("properties", properties.deepCopy());
        schema.add("required", required.deepCopy());
        return schema;
    }

    private Schema property(String name, String type, String description, boolean isRequired) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("description", description);
        properties.add(name, p);
        if (isRequired) {
            required.add(name);
        }
        return this;
    }
}
