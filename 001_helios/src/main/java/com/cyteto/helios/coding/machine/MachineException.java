package com.cyteto.helios.coding.machine;

/**
 * A failure of a {@link Machine} operation, reported to the model as text. Checked, and not an
 * IOException, so callers can tell it from I/O failures of their own.
 */
public class MachineException extends Exception {

    /** Null for the message-only forms. */
    private final Errno errno;

    public MachineException( String message ) {
        super( message );
        this.errno = null;
    }

    public MachineException( String message, Throwable cause ) {
        super( message, cause );
        this.errno = null;
    }

    /**
     * An OS-style error: "path: text (detail)", e.g. "a.txt: No such file or directory". Without a
     * path the detail leads, e.g. "missing operand; see rm --help".
     */
    public MachineException( Errno errno, String path, String detail ) {
        super( path != null
            ? path + ": " + errno.getText() + (detail != null ? " (" + detail + ")" : "")
            : detail != null ? detail : errno.getText() );
        this.errno = errno;
    }

    public Errno getErrno() {
        return errno;
    }

}
