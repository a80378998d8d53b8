/*
 * Reads typed tool arguments out of a Gson JsonObject, with every typed reader built on optString,
 * so a number or boolean the model sends is read from its string form. An absent key and a JSON
 * null both mean "not given". For ints and booleans an empty string also means "not given", but
 * for strings it is a real value. Any value that cannot be used becomes a ToolException whose
 * message is written for the model.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads tool arguments; a missing required or mistyped argument is a ToolException. */
public final class Args {

    private Args() {
    }

    /** An empty string is a value, so an empty file can be written. */
    public static String requireString(JsonObject args, String name) throws ToolException {
        // The null fallback is how absence is told apart, so a JSON null counts as missing here
        // too.
        String value = optString(args, name, null);
        if (value == null) {
            throw new ToolException("Missing argument: " + name);
        }
        return value;
    }

    public static String optString(JsonObject args, String name, String fallback) throws ToolException {
        JsonElement e = args.get(name);
        if (e == null || e.isJsonNull()) {
            return fallback;
        }
        // Arrays and objects are rejected, but any primitive is accepted as its string form: 5
        // gives "5" and true gives "true".
        if (!e.isJsonPrimitive()) {
            throw new ToolException("Argument " + name + " must be a string");
        }
        return e.getAsString();
    }

    public static int optInt(JsonObject args, String name, int fallback) throws ToolException {
        String value = optString(args, name, null);
        try {
            // Whitespace around the value is trimmed, so " 30 " gives 30. A value like "1.5", or
            // one beyond int range, fails to parse and is reported as a ToolException.
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ToolException("Argument " + name + " must be an integer, not " + value);
        }
    }

    public static boolean optBool(JsonObject args, String name, boolean fallback) throws ToolException {
        String value = optString(args, name, null);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        // Boolean.parseBoolean alone would quietly turn "yes" into false, so only "true" or
        // "false" in any case passes; nothing is trimmed, so " true" is rejected.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new ToolException("Argument " + name + " must be true or false, not " + value);
        }
        return Boolean.parseBoolean(value);
    }
}
