/*
 * The shell tool takes its description from the machine. It reads a command and a timeout in
 * seconds, rejects a timeout that is not positive, and puts the command to the Gate as an exec
 * operation. It then runs the command and returns the output, ending with a status line that gives
 * either the timeout or the exit code.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.ExecResult;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;

/** Runs a command line in the machine's shell. */
public class ShellTool implements MachineTool {

    private static final int DEFAULT_TIMEOUT_SECONDS = 120;

    private final Gate gate;

    public ShellTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "shell";
    }

    @Override
    public String getDescription() {
        // The machine describes its own shell, so the text the model sees depends on which machine
        // the Gate holds.
        return gate.getMachine().describeShell();
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("command", "The command line", true)
                .integer("timeout", "Seconds before the command is stopped (default "
                        + DEFAULT_TIMEOUT_SECONDS + ")", false)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String command = Args.requireString(args, "command");
        // The timeout arrives as a string or number; absent or "" gives 120, and a non-integer
        // throws a ToolException.
        int timeout = Args.optInt(args, "timeout", DEFAULT_TIMEOUT_SECONDS);
        // The machines read a timeout of 0 or less differently (no deadline or at once).
        if (timeout <= 0) {
            throw new ToolException("timeout must be a positive number of seconds");
        }
        // Validation comes first, so a bad timeout never reaches the user for approval.
        gate.check(Operation.exec(command));
        ExecResult r = gate.getMachine().exec(command, timeout);
        // This makes sure the status line starts on its own line: "hi" becomes "hi\n[exit code
        // 0]", while empty output gives only the status line.
        String output = r.getOutput().isEmpty() || r.getOutput().endsWith("\n")
                ? r.getOutput() : r.getOutput() + "\n";
        // On a timeout the exit code is left out of the reply.
        return ToolOutcome.ok(output + (r.isTimedOut()
                ? "[timed out after " + timeout + " s; the command was stopped]"
                : "[exit code " + r.getExitCode() + "]"));
    }
}
