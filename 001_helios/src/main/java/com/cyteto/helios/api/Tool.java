package com.cyteto.helios.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contract for a tool – a unit of work that can be invoked by name.
 *
 * <ul>
 *   <li>Every tool has a {@link #getName() name}, a human-readable
 *       {@link #getDescription() description}, and a {@link #getParameters()
 *       parameter list}.</li>
 *   <li>{@link #execute(Map, ToolContext)} runs the tool.</li>
 *   <li>{@link #getConsumedContextTypes()} lists the context-type keys this
 *       tool reads.</li>
 *   <li>{@link #getProducedContextTypes()} lists the context-type keys the tool
 *       writes.</li>
 * </ul>
 */
public interface Tool {
    String getName();
    String getDescription();
    List<ToolParam> getParameters();
    /**
     * Defaults to false.
     */
    default boolean isAlwaysAvailable() { return false; }

    /**
     * Returns the context-type keys this tool consumes (reads).
     * The default is an empty list.
     *
     * @return list of consumed context-type keys
     */
    default List<String> getConsumedContextTypes() { return Collections.emptyList(); }

    /**
     * Returns the context-type keys this tool writes (produces).
     * The default is an empty list.
     *
     * @return list of produced context-type keys
     */
    default List<String> getProducedContextTypes() { return Collections.emptyList(); }

    /**
     * Runs the tool with named string parameters and returns its result as text.
     */
    String execute(Map<String, String> params, ToolContext context) throws Exception;

    /**
     * Executes the tool and returns a {@link ToolOutcome}.
     * The default wraps the result of {@link #execute}.
     */
    default ToolOutcome run(Map<String, String> params, ToolContext context) throws Exception {
        // A tool can override run to build its ToolOutcome directly. execute must still be
        // implemented because it has no default.
        return ToolOutcome.of(execute(params, context));
    }

    /**
     * Returns {@code true} when this tool provides items; the default is {@code false}.
     */
    default boolean providesItems() { return false; }
}
