package com.cyteto.helios.chunker;

import lombok.Getter;
import lombok.Setter;

/**
 * A piece of a document with its origin. Gson writes it as one line of chunks.jsonl, so the field
 * names are the JSON keys; unset line and page numbers are left out.
 */
@Getter
public class Chunk {

  private final String id;
  private final String text;
  private final ChunkSource source;

  public Chunk( String id, String text, ChunkSource source ) {
    this.id = id;
    this.text = text;
    this.source = source;
  }

  @Getter
  @Setter
  public static class ChunkSource {

    private String documentName;
    /** Position of the chunk in its document, counted from 0. */
    private int sequenceNumber;
    private Integer lineNumber;
    private Integer pageNumber;
    private String chapterTitle;
    /** The URI the document was fetched from (texts/sources-mapping.properties). */
    private String sourceUrl;

    public ChunkSource( String documentName ) {
      this.documentName = documentName;
    }
  }
}
