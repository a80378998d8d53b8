package com.cyteto.helios.coding.tools;

import com.cyteto.helios.coding.machine.Operation;

/** Asks the user whether an operation may run. */
public interface Approver {

    Approval approve(Operation operation);
}
