package com.cyteto.helios.coding.tools;

import com.google.gson.JsonObject;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.coding.machine.MachineException;

/**
 * A tool the model can call to work on the {@link com.cyteto.helios.coding.machine.Machine}.
 * Operations that may need the user's approval go through a {@link Gate}.
 */
public interface MachineTool {

    String getName();

    String getDescription();

    /** The JSON schema of the arguments, see {@link Schema}. */
    JsonObject getInputSchema();

    /** A FAILED outcome, a ToolException and a MachineException all reach the model as errors. */
    ToolOutcome execute(JsonObject args) throws ToolException, MachineException;
}
