package com.cyteto.helios.coding.simulated;

/** An error of the shell with the exit status it sets and whether it is fatal. */
class ShellError extends RuntimeException {

    private final int status;
    private final boolean fatal;

    /**
     * Unchecked, so builtins need no throws clause; sh and bash return getStatus() as exit code.
     */
    ShellError( String message, int status, boolean fatal ) {
        super( message );
        this.status = status;
        this.fatal = fatal;
    }


    int getStatus() {
        return status;
    }


    boolean isFatal() {
        return fatal;
    }

}
