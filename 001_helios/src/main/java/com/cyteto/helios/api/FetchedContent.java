package com.cyteto.helios.api;

/**
 * The bytes of one fetched resource, with its content type and the file name to store it under.
 */
public class FetchedContent {

    private final byte[] content;
    private final String contentType;
    private final String filename;

    public FetchedContent( byte[] content, String contentType, String filename ) {
        this.content = content;
        this.contentType = contentType;
        this.filename = filename;
    }

    public byte[] getContent() {
        return content;
    }

    public long getContentLength() {
        return content.length;
    }

    /**
     * The MIME type, possibly with parameters such as {@code charset}.
     */
    public String getContentType() {
        return contentType;
    }

    public String getSuggestedFilename() {
        return filename;
    }

    /**
     * The lower-cased extension of the file name without its dot, or null if it has none.
     */
    public String getFileExtension() {
        int dot = filename.lastIndexOf( '.' );
        return dot > 0 && dot < filename.length() - 1 ? filename.substring( dot + 1 ).toLowerCase() : null;
    }
}
