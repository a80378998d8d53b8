package com.cyteto.helios.coding.machine;

/**
 * One matching line of a {@link Machine#grep} search.
 */
public class GrepMatch {

    private final String path;
    /** 1-based. */
    private final int line;
    private final String text;

    public GrepMatch( String path, int line, String text ) {
        this.path = path;
        this.line = line;
        this.text = text;
    }

    public String getPath() {
        return path;
    }

    public int getLine() {
        return line;
    }

    /** The whole line. */
    public String getText() {
        return text;
    }

}
