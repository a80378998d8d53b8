package com.cyteto.helios.coding.machine;

/**
 * An operation on the {@link Machine} interface that may need the user's
 * approval: reading, writing or deleting a file, or running a command.
 */
public class Operation {

    /**
     * The kind decides what the target holds: a path for READ, WRITE and DELETE, a command line
     * for EXEC.
     */
    public enum Kind {
        READ,
        WRITE,
        DELETE,
        EXEC
    }

    private final Kind kind;

    /** The path for file operations, the command line for exec. */
    private final String target;

    /** Only for write operations: the new content, for approval UIs. */
    private final String preview;

    /**
     * Only write() sets a preview. The other factories leave it null, so approval UIs must expect
     * null.
     */
    public Operation( Kind kind, String target, String preview ) {
        this.kind = kind;
        this.target = target;
        this.preview = preview;
    }

    public static Operation read( String path ) {
        return new Operation( Kind.READ, path, null );
    }

    /**
     * The full new content is held, not a diff, so the preview can be as large as the file.
     */
    public static Operation write( String path, String contents ) {
        return new Operation( Kind.WRITE, path, contents );
    }

    public static Operation delete( String path ) {
        return new Operation( Kind.DELETE, path, null );
    }

    public static Operation exec( String commandLine ) {
        return new Operation( Kind.EXEC, commandLine, null );
    }

    public Kind getKind() {
        return kind;
    }

    public String getTarget() {
        return target;
    }

    public String getPreview() {
        return preview;
    }

    @Override
    public String toString() {
        // The preview is left out, so even a large write prints as a short line like "WRITE
        // src/A.java".
        return kind + " " + target;
    }

}
