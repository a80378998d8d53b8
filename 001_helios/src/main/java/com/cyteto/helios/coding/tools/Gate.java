package com.cyteto.helios.coding.tools;

import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.machine.Operation;

/**
 * The tools' way to the machine: an operation the machine wants approved is put to the
 * {@link Approver} first, and a denial stops the tool.
 */
public class Gate {

    private final Machine machine;
    private final Approver approver;

    public Gate(Machine machine, Approver approver) {
        this.machine = machine;
        this.approver = approver;
    }

    public Machine getMachine() {
        return machine;
    }

    /** Throws when the user denies the operation; the message carries the user's feedback. */
    public void check(Operation operation) throws ToolException {
        if (!machine.needsApproval(operation)) {
            return;
        }
        Approval approval = approver.approve(operation);
        if (!approval.isApproved()) {
            throw new ToolException("The user denied this operation."
                    + (approval.getFeedback() != null
                            ? " The user's feedback: " + approval.getFeedback()
                            : " Do not retry it; ask the user how to go on."));
        }
    }
}
