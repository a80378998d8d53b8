package com.cyteto.helios.coding.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A file search: the matching files, and how many there were in total. The
 * search stops collecting at a result limit; the total says how much more
 * there was.
 */
public class FindResult {

    private final List<FileInfo> files;

    private final int total;

    public FindResult( List<FileInfo> files, int total ) {
        // The list is copied, then wrapped. Later changes to the caller's list do not show, and
        // callers cannot modify getFiles().
        this.files = Collections.unmodifiableList( new ArrayList<>( files ) );
        this.total = total;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    /** The total number of matches, which may exceed the collected files. */
    public int getTotal() {
        return total;
    }

}
