package com.cyteto.helios.coding.machine;

/**
 * The OS-level error conditions a {@link Machine} can report. The names and
 * texts mirror errno, so errors read the way a real OS tool reports them: a
 * missing file is "No such file or directory", not a Java exception.
 */
public enum Errno {

    ENOENT( "No such file or directory" ),
    EINVAL( "Invalid argument" ),
    EACCES( "Permission denied" ),
    EROFS( "Read-only file system" ),
    EPERM( "Operation not permitted" ),
    EISDIR( "Is a directory" ),
    ENOTDIR( "Not a directory" ),
    EEXIST( "File exists" ),
    EOVERFLOW( "Value too large for defined data type" ),
    EIO( "Input/output error" );

    private final String text;

    Errno( String text ) {
        this.text = text;
    }

    /**
     * The text alone, without a path; callers prefix it, as in "foo: No such file or directory".
     */
    public String getText() {
        return text;
    }

}
