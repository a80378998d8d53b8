package com.cyteto.helios.coding.tools;

import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolDefinition;
import com.cyteto.helios.llmclient.ToolResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * The tools offered to the model, and the one place their calls are run: every failure
 * becomes an error result the model sees, nothing is thrown.
 */
public class ToolRegistry {

    /** Longer results are cut, so one command's output cannot flood the context. */
    static final int MAX_RESULT_CHARS = 30_000;

    private final Machine machine;
    private final List<MachineTool> tools;

    public ToolRegistry(Machine machine, List<MachineTool> tools) {
        this.machine = machine;
        this.tools = Collections.unmodifiableList(new ArrayList<>(tools));
    }

    /** The tools the system prompt tells the model about, all going through one gate. */
    public static ToolRegistry standard(Machine machine, Approver approver) {
        Gate gate = new Gate(machine, approver);
        return new ToolRegistry(machine, Arrays.asList(
                new ShellTool(gate),
                new ReadFileTool(gate),
                new ListFilesTool(gate),
                new GrepTool(gate),
                new EditFileTool(gate),
                new WriteFileTool(gate),
                new DeleteFileTool(gate)));
    }

    public List<MachineTool> getTools() {
        return tools;
    }

    public List<ToolDefinition> getDefinitions() {
        List<ToolDefinition> definitions = new ArrayList<>();
        for (MachineTool t : tools) {
            definitions.add(new ToolDefinition(t.getName(), t.getDescription(), t.getInputSchema()));
        }
        return definitions;
    }

    /** Only a shell command may be interrupted, and only where the machine can stop it. */
    public boolean isInterruptible(ToolCall call) {
        return find(call.getName()) instanceof ShellTool && machine.canInterruptExec();
    }

    public ToolResult execute(ToolCall call) {
        MachineTool tool = find(call.getName());
        if (tool == null) {
            return ToolResult.error(call.getId(), "Unknown tool: " + call.getName());
        }
        if (call.getArguments() == null) {
            return ToolResult.error(call.getId(), "The arguments are not a JSON object: "
                    + truncate(String.valueOf(call.getRawArguments()), 500));
        }
        try {
            ToolOutcome outcome = tool.execute(call.getArguments());
            String text = truncate(outcome.getText(), MAX_RESULT_CHARS);
            return outcome.getStatus() == ToolOutcome.Status.FAILED
                    ? ToolResult.error(call.getId(), text)
                    : ToolResult.success(call.getId(), text);
        } catch (ToolException | MachineException e) {
            return ToolResult.error(call.getId(), e.getMessage());
        } catch (PatternSyntaxException e) {
            return ToolResult.error(call.getId(), "Invalid regular expression: " + e.getMessage());
        } catch (RuntimeException e) {
            return ToolResult.error(call.getId(), call.getName() + " failed: " + e);
        }
    }

    /** The text cut to maxChars, with a marker saying how much was left out. */
    public static String truncate(String text, int maxChars) {
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, maxChars) + "\n[... " + (text.length() - maxChars) + " more characters cut ...]";
    }

    private MachineTool find(String name) {
        for (MachineTool t : tools) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }
}
