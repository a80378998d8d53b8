package com.cyteto.helios.coding.machine;

/**
 * Result of running a command: its output and how it ended. A command that
 * ended normally has an exit code; one that timed out reports -1.
 */
public class ExecResult {

    private final String output;

    private final int exitCode;

    private final boolean timedOut;

    public ExecResult( String output, int exitCode, boolean timedOut ) {
        // getOutput never returns null; a missing output becomes "".
        this.output = output != null ? output : "";
        this.exitCode = exitCode;
        this.timedOut = timedOut;
    }

    public static ExecResult exited( String output, int exitCode ) {
        return new ExecResult( output, exitCode, false );
    }

    public static ExecResult timedOut( String output ) {
        // The exit code is -1 on timeout, but exited() also accepts -1, so check isTimedOut() to
        // tell the two apart.
        return new ExecResult( output, -1, true );
    }

    public String getOutput() {
        return output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

}
