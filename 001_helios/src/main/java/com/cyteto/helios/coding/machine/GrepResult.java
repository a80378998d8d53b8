package com.cyteto.helios.coding.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a content search. The search is bounded: it stops collecting
 * at a match limit, so the recorded matches may be only a sample, and the
 * totals say how many there were across all searched files.
 */
public class GrepResult {

    private final List<GrepMatch> matches;

    private final int totalMatches;

    private final int filesWithMatches;

    public GrepResult( List<GrepMatch> matches, int totalMatches, int filesWithMatches ) {
        // The list is copied, then wrapped, so the result cannot change afterwards. The totals are
        // stored as given; nothing checks them against the list size.
        this.matches = Collections.unmodifiableList( new ArrayList<>( matches ) );
        this.totalMatches = totalMatches;
        this.filesWithMatches = filesWithMatches;
    }

    /** The collected matches - possibly a sample of {@link #getTotalMatches()}. */
    public List<GrepMatch> getMatches() {
        return matches;
    }

    /** The total number of matching lines, which may exceed the collected matches. */
    public int getTotalMatches() {
        return totalMatches;
    }

    /** The number of files with a match, which may exceed the files the matches cover. */
    public int getFilesWithMatches() {
        return filesWithMatches;
    }

}
