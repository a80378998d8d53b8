package com.cyteto.helios.coding.machine;

/**
 * An immutable description of one file-system entry.
 */
public class FileInfo {

    private final String path;
    private final boolean directory;
    /** -1 for a directory or an unknown size. */
    private final long size;
    /** The current user's rights as "rwx", "r-x", "r--" and the like, or null = unknown. */
    private final String mode;
    private final String owner;
    /** What the file is, in one line, or null. */
    private final String caption;

    public FileInfo( String path, boolean directory, long size ) {
        this( path, directory, size, null, null, null );
    }

    public FileInfo( String path, boolean directory, long size, String mode, String owner, String caption ) {
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.mode = mode;
        this.owner = owner;
        this.caption = caption;
    }

    public FileInfo withPath( String newPath ) {
        return new FileInfo( newPath, directory, size, mode, owner, caption );
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public String getMode() {
        return mode;
    }

    /** The ls -l column: the type ('d' or '-') and the rights; an unknown mode shows as "rw-" ("rwx" for a directory). */
    public String getModeString() {
        return (directory ? "d" : "-") + (mode != null ? mode : directory ? "rwx" : "rw-");
    }

    /** An unknown mode counts as writable. */
    public boolean isWritable() {
        return mode == null || mode.charAt( 1 ) == 'w';
    }

    public String getOwner() {
        return owner;
    }

    public String getCaption() {
        return caption;
    }

}
