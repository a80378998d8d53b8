package com.cyteto.helios.site;

/**
 * The protocol the LLM uses to call tools.
 * 
 * <p>
 * {@link #TEXT} uses the text-based {@code # TOOL_CALL} protocol:
 * tools are advertised in the system prompt, and the LLM emits tool calls as
 * text which the framework parses and executes.
 * 
 * <p>
 * {@link #NATIVE} uses native JSON function calling: tools are declared in the
 * request payload and the LLM returns structured {@code tool_calls} in its
 * response.
 * 
 */
public enum ToolProtocol {

  TEXT,
  NATIVE;

  /**
   * Parse a site-config string value into a {@link ToolProtocol}.
   * 
   * @param value the raw string from the site file, may be null or blank
   * @return the matching protocol, or {@code null} if the value is null/blank
   * @throws IllegalArgumentException for unrecognised values
   */
  public static ToolProtocol parse(String value) {

    // Null or blank means the setting is absent and yields null instead of an exception, so an
    // unset value stays distinguishable from a misspelt one.
    if (value == null || value.trim().isEmpty()) {
      return null;
    }

    String v = value.trim();

    for (ToolProtocol p : values()) {
      // Case-insensitive after trimming, so " Native ", "NATIVE" and "native" all resolve to
      // NATIVE.
      if (p.name().equalsIgnoreCase(v)) {
        return p;
      }
    }

    throw new IllegalArgumentException(
        "Unknown tool protocol '" + value + "'. Valid values: text, native"
    );
  }

  /**
   * The lowercase string representation, as used in the site file.
   */
  public String configValue() {
    // Inverse of parse: parse(p.configValue()) returns p for every constant.
    return name().toLowerCase();
  }

}
