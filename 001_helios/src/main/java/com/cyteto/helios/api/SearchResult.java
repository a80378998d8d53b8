package com.cyteto.helios.api;

/**
 * Search result data class.
 *
 * <p>Represents a single result from a semantic search query.
 */
public class SearchResult {

    private final double score;
    private final Double denseScore;
    private final Double sparseScore;
    private final String text;
    private final String documentName;
    private final String sourceUrl;
    private final String chunkId;
    private final Integer sequenceNumber;
    private final String chapterTitle;
    private final Integer lineNumber;

    private SearchResult( Builder builder ) {
        this.score = builder.score;
        this.denseScore = builder.denseScore;
        this.sparseScore = builder.sparseScore;
        this.text = builder.text;
        this.documentName = builder.documentName;
        this.sourceUrl = builder.sourceUrl;
        this.chunkId = builder.chunkId;
        this.sequenceNumber = builder.sequenceNumber;
        this.chapterTitle = builder.chapterTitle;
        this.lineNumber = builder.lineNumber;
    }

    /**
     * Relevance score (higher is more relevant).
     */
    public double getScore() {
        return score;
    }

    /**
     * Dense (semantic) vector score from hybrid search, or null if not available.
     */
    public Double getDenseScore() {
        return denseScore;
    }

    /**
     * Sparse (keyword) vector score from hybrid search, or null if not available.
     */
    public Double getSparseScore() {
        return sparseScore;
    }

    /**
     * Text content of the matching chunk.
     */
    public String getText() {
        return text;
    }

    /**
     * Document name.
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * URL of the source document, if available.
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Chunk identifier.
     */
    public String getChunkId() {
        return chunkId;
    }

    /**
     * Sequence number of this chunk within the document.
     */
    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Chapter title, if available.
     */
    public String getChapterTitle() {
        return chapterTitle;
    }

    /**
     * Line number in the original document, if available.
     */
    public Integer getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
            "score=" + score +
            ", documentName='" + documentName + '\'' +
            ", text='" + (text != null && text.length() > 50 ? text.substring( 0, 50 ) + "..." : text) + '\'' +
            '}';
    }

    /**
     * Builder for SearchResult.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private double score;
        private Double denseScore;
        private Double sparseScore;
        private String text;
        private String documentName;
        private String sourceUrl;
        private String chunkId;
        private Integer sequenceNumber;
        private String chapterTitle;
        private Integer lineNumber;

        public Builder score( double score ) {
            this.score = score;
            return this;
        }

        public Builder denseScore( Double denseScore ) {
            this.denseScore = denseScore;
            return this;
        }

        public Builder sparseScore( Double sparseScore ) {
            this.sparseScore = sparseScore;
            return this;
        }

        public Builder text( String text ) {
            this.text = text;
            return this;
        }

        public Builder documentName( String documentName ) {
            this.documentName = documentName;
            return this;
        }

        public Builder sourceUrl( String sourceUrl ) {
            this.sourceUrl = sourceUrl;
            return this;
        }

        public Builder chunkId( String chunkId ) {
            this.chunkId = chunkId;
            return this;
        }

        public Builder sequenceNumber( Integer sequenceNumber ) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder chapterTitle( String chapterTitle ) {
            this.chapterTitle = chapterTitle;
            return this;
        }

        public Builder lineNumber( Integer lineNumber ) {
            this.lineNumber = lineNumber;
            return this;
        }

        public SearchResult build() {
            return new SearchResult( this );
        }

    }

}
