/*
 * The delete_file tool reads the required path and puts a delete operation to the Gate. Only if
 * the Gate does not throw does it ask the machine to remove the file.
 */
package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.MachineException;
import com.cyteto.helios.coding.machine.Operation;

/** Deletes one file. */
public class DeleteFileTool implements MachineTool {

    private final Gate gate;

    public DeleteFileTool(Gate gate) {
        this.gate = gate;
    }

    @Override
    public String getName() {
        return "delete_file";
    }

    @Override
    public String getDescription() {
        return "Delete a file. Directories are not deleted.";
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
        // Approval comes before the delete, so a denial throws a ToolException and leaves the file
        // in place; a failing delete on the machine propagates as a MachineException.
        gate.check(Operation.delete(path));
        gate.getMachine().delete(path);
        return ToolOutcome.ok("Deleted " + path);
    }
}
