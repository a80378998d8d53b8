package com.cyteto.helios.coding.simulated;

import com.cyteto.helios.coding.machine.MachineException;

/**
 * An executable program of the simulated operating system: a binary in /usr/bin
 * that runs against the virtual environment and writes to the stdout and
 * stderr of the process.
 */
public interface Command {

    String getName();

    /** A one-line description, e.g. "search file contents". */
    String getSummary();

    /** The synopsis line, e.g. "grep [-i] [-n] pattern [file...]". */
    String getUsage();

    /** True if the command can change data. */
    default boolean isMutating() {
        // Commands that change data must override this; the default declares a command read-only.
        return false;
    }

    /** @return the exit code */
    int run( CommandContext ctx ) throws MachineException;

}
