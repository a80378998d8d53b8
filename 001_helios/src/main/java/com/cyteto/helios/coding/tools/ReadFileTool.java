/*
 * The read_file tool puts a read operation for the required path to the Gate, then returns the
 * file's text as the machine reads it. Nothing is cut here; ToolRegistry cuts results beyond
 * MAX_RESULT_CHARS.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;

/** Reads a text file whole. */
public class ReadFileTool implements MachineTool {

    private final Gate gate;

    public ReadFileTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "read_file";
    }

    @Override
    public String getDescription() {
        return "Read a text file. Returns its whole content.";
    }

    @Override
    public JsonObject getInputSchema() {
        return new Schema()
                .string("path", "File path", true)
                .build();
    }

    @Override
    public ToolOutcome execute(JsonObject args) throws ToolException, MachineException {
        String path = Args.requireString(args, "path");
        // The check runs before the read, so a denial throws and no content reaches the model.
        gate.check(Operation.read(path));
        return ToolOutcome.ok(gate.getMachine().readText(path));
    }
}
