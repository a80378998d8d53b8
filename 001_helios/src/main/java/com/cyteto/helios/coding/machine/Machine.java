package com.cyteto.helios.coding.machine;

/**
 * The operating system a running agent works in: a file system plus command
 * execution.
 */
public interface Machine {

    /**
     * A description of the machine for the system prompt.
     */
    String describe();

    /** The shell {@link #exec} runs commands in. */
    String describeShell();

    // Path parameters are paths of the machine.

    FileInfo stat( String path ) throws MachineException;

    /**
     * maxResults caps only the collected files. FindResult.getTotal() still counts every match.
     */
    FindResult find( String path, String pattern, int maxResults ) throws MachineException;

    /**
     * Searches the lines of the file at path, or of every file below it, for the Java regex.
     * glob (null = all files) is matched against the path relative to the searched directory.
     * limit caps only the collected matches. The totals in GrepResult cover the whole search.
     */
    GrepResult grep( String regex, boolean ignoreCase, String path, String glob, int limit ) throws MachineException;

    String readText( String path ) throws MachineException;

    String writeText( String path, String content ) throws MachineException;

    void delete( String path ) throws MachineException;

    /**
     * timeoutSeconds bounds the command's run. A timeout shows in ExecResult.isTimedOut(), not as
     * an exception.
     */
    ExecResult exec( String command, int timeoutSeconds ) throws MachineException;

    /**
     * Whether {@link #exec} can interrupt a running command.
     */
    boolean canInterruptExec();

    /**
     * Whether this operation has to be approved by the user.
     */
    boolean needsApproval( Operation operation );

}
