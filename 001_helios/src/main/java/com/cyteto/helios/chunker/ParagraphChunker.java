/*
 * Turns an extracted document's segments into token-bounded chunks, with a text overlap between
 * neighbours and optional line, page and chapter metadata. In paragraph mode each segment is tried
 * as one chunk. Otherwise segments are joined into batches until their summed token counts reach
 * the limit. A segment or batch that does not fit together with the carried overlap goes to
 * splitLargeText, which cuts at sentence ends and hands over-long sentences to splitOnWords. One
 * previousOverlap string and one sequence counter run through the whole document, so overlap and
 * chunk order follow segment order.
 */
package com.cyteto.helios.chunker;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.ExtractedDocument;
import com.cyteto.helios.util.TokenCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParagraphChunker implements Chunker {

  /**
   * Emits chunks in document order, and every chunk gets a fresh random id and the next sequence
   * number, whether it is a whole segment or a split piece. Page and chapter metadata are set only
   * when their flag is on and the segment has a value.
   */
  @Override
  public List< Chunk > chunk( ExtractedDocument document,
                                      HeliosDeveloperConfig config ) {
    List< Chunk > chunks = new ArrayList<>();
    int maxTokens = config.getMaxChunkTokens();
    int overlapTokens = config.getOverlapTokens();
    boolean preserveParagraphs = config.isPreserveParagraphs();

    // Starts empty, so the first chunk has no overlap prefix; sequenceNumber counts chunks from 0
    // across the whole document.
    String previousOverlap = "";
    int sequenceNumber = 0;

    if ( preserveParagraphs ) {
      for ( ExtractedDocument.TextSegment segment : document.getSegments() ) {
        String text = segment.getText();
        Chunk.ChunkSource source = new Chunk.ChunkSource( document.getDocumentName() );

        if ( config.isIncludeLineNumbers() ) {
          source.setLineNumber( segment.getLineNumber() );
        }
        if ( config.isIncludePageNumbers() && segment.getPageNumber() != null ) {
          source.setPageNumber( segment.getPageNumber() );
        }
        if ( config.isIncludeChapterTitles() && segment.getChapterTitle() != null ) {
          source.setChapterTitle( segment.getChapterTitle() );
        }

        // A segment fits only if its tokens plus the carried overlap stay within maxTokens: with
        // maxTokens 100, a 10-token overlap leaves room for a segment of at most 90.
        if ( TokenCounter.countTokens( text ) + TokenCounter
            .countTokens( previousOverlap ) <= maxTokens ) {
          String chunkText =
              previousOverlap.isEmpty() ? text : previousOverlap + " " + text;
          source.setSequenceNumber( sequenceNumber++ );
          Chunk chunk = new Chunk( generateId(), chunkText, source );
          chunks.add( chunk );

          // Taken from the segment text rather than from chunkText, so the overlap just prefixed
          // is not carried forward a second time.
          previousOverlap =
              TokenCounter.getLastTokens( text, overlapTokens );
        } else {
          // The segment does not fit with its overlap, so it is split with that overlap seeded
          // into the first piece, and every piece keeps the segment's own metadata.
          List< String > subChunks =
              splitLargeText( text, maxTokens, overlapTokens, previousOverlap );
          for ( int i = 0; i < subChunks.size(); i++ ) {
            String subChunkText = subChunks.get( i );
            Chunk.ChunkSource subSource = new Chunk.ChunkSource( document.getDocumentName() );
            subSource.setSequenceNumber( sequenceNumber++ );

            if ( config.isIncludeLineNumbers() ) {
              subSource.setLineNumber( segment.getLineNumber() );
            }
            if ( config.isIncludePageNumbers() && segment.getPageNumber() != null ) {
              subSource.setPageNumber( segment.getPageNumber() );
            }
            if ( config.isIncludeChapterTitles() && segment.getChapterTitle() != null ) {
              subSource.setChapterTitle( segment.getChapterTitle() );
            }

            Chunk chunk = new Chunk( generateId(), subChunkText, subSource );
            chunks.add( chunk );

            // Only the last piece feeds the next overlap; since pieces start with carried overlap,
            // that tail may include some of it.
            if ( i == subChunks.size() - 1 ) {
              previousOverlap =
                  TokenCounter.getLastTokens( subChunkText, overlapTokens );
            }
          }
        }
      }
    } else {
      // Batch state: the joined text, the sum of per-segment token counts, and the batch's first
      // segment, whose metadata labels every chunk cut from the batch.
      StringBuilder accumulated = new StringBuilder();
      int accumulatedTokens = 0;
      ExtractedDocument.TextSegment firstSegment = null;

      for ( ExtractedDocument.TextSegment segment : document.getSegments() ) {
        String text = segment.getText();
        int tokenCount = TokenCounter.countTokens( text );

        if ( accumulated.length() == 0 ) {
          firstSegment = segment;
        }

        if ( accumulated.length() > 0 ) {
          accumulated.append( " " );
        }
        accumulated.append( text );
        accumulatedTokens += tokenCount;

        // A batch flushes as soon as the summed count reaches maxTokens; with maxTokens 100,
        // segments of 60 and 50 tokens flush together at 110 and then fail the fit test below, so
        // they are split.
        if ( accumulatedTokens >= maxTokens ) {
          String textToProcess = accumulated.toString();
          accumulated = new StringBuilder();
          accumulatedTokens = 0;

          Chunk.ChunkSource source = new Chunk.ChunkSource( document.getDocumentName() );

          if ( config.isIncludeLineNumbers() && firstSegment != null ) {
            source.setLineNumber( firstSegment.getLineNumber() );
          }
          if ( config.isIncludePageNumbers() && firstSegment != null
              && firstSegment.getPageNumber() != null ) {
            source.setPageNumber( firstSegment.getPageNumber() );
          }
          if ( config.isIncludeChapterTitles() && firstSegment != null
              && firstSegment.getChapterTitle() != null ) {
            source.setChapterTitle( firstSegment.getChapterTitle() );
          }

          if ( TokenCounter.countTokens( textToProcess ) + TokenCounter
              .countTokens( previousOverlap ) <= maxTokens ) {
            String chunkText =
                previousOverlap.isEmpty() ? textToProcess : previousOverlap + " " + textToProcess;
            source.setSequenceNumber( sequenceNumber++ );
            Chunk chunk = new Chunk( generateId(), chunkText, source );
            chunks.add( chunk );

            previousOverlap = TokenCounter.getLastTokens( textToProcess, overlapTokens );
          } else {
            List< String > subChunks =
                splitLargeText( textToProcess, maxTokens, overlapTokens, previousOverlap );
            for ( int i = 0; i < subChunks.size(); i++ ) {
              String subChunkText = subChunks.get( i );
              Chunk.ChunkSource subSource = new Chunk.ChunkSource( document.getDocumentName() );
              subSource.setSequenceNumber( sequenceNumber++ );

              if ( config.isIncludeLineNumbers() && firstSegment != null ) {
                subSource.setLineNumber( firstSegment.getLineNumber() );
              }
              if ( config.isIncludePageNumbers() && firstSegment != null
                  && firstSegment.getPageNumber() != null ) {
                subSource.setPageNumber( firstSegment.getPageNumber() );
              }
              if ( config.isIncludeChapterTitles() && firstSegment != null
                  && firstSegment.getChapterTitle() != null ) {
                subSource.setChapterTitle( firstSegment.getChapterTitle() );
              }

              Chunk chunk = new Chunk( generateId(), subChunkText, subSource );
              chunks.add( chunk );

              if ( i == subChunks.size() - 1 ) {
                previousOverlap =
                    TokenCounter.getLastTokens( subChunkText, overlapTokens );
              }
            }
          }

          // Cleared with the batch; the next segment sets it again because accumulated is empty by
          // then.
          firstSegment = null;
        }
      }

      // The leftover batch's summed count is below maxTokens, because reaching it forces a flush.
      // It is therefore emitted as one chunk without splitting, its overlap cut to the room left.
      if ( accumulated.length() > 0 ) {
        String textToProcess = accumulated.toString();
        // Requests at most the room left, maxTokens - accumulatedTokens tokens of the overlap:
        // with maxTokens 100 and 90 tokens left over, only the last 10 overlap tokens are asked
        // for.
        previousOverlap = TokenCounter.getLastTokens( previousOverlap, maxTokens - accumulatedTokens );
        Chunk.ChunkSource source = new Chunk.ChunkSource( document.getDocumentName() );
        source.setSequenceNumber( sequenceNumber++ );

        if ( config.isIncludeLineNumbers() && firstSegment != null ) {
          source.setLineNumber( firstSegment.getLineNumber() );
        }
        if ( config.isIncludePageNumbers() && firstSegment != null
            && firstSegment.getPageNumber() != null ) {
          source.setPageNumber( firstSegment.getPageNumber() );
        }
        if ( config.isIncludeChapterTitles() && firstSegment != null
            && firstSegment.getChapterTitle() != null ) {
          source.setChapterTitle( firstSegment.getChapterTitle() );
        }

        String chunkText =
            previousOverlap.isEmpty() ? textToProcess : previousOverlap + " " + textToProcess;
        Chunk chunk = new Chunk( generateId(), chunkText, source );
        chunks.add( chunk );
      }
    }

    return chunks;
  }

  private List< String > splitLargeText( String text, int maxTokens, int overlapTokens,
                                         String previousOverlap ) {
    List< String > chunks = new ArrayList<>();
    // The lookbehind splits on whitespace after . ! or ? and keeps the mark with its sentence;
    // text without such a mark comes back as a single sentence.
    String[] sentences = text.split( "(?<=[.!?])\\s+" );

    StringBuilder currentChunk = new StringBuilder();
    // True once currentChunk holds text past the overlap it starts with; an overlap alone is never
    // emitted as a piece.
    boolean hasNewText = false;

    if ( !previousOverlap.isEmpty() ) {
      currentChunk.append( previousOverlap ).append( " " );
    }

    for ( String sentence : sentences ) {
      // currentTokens includes the seeded or carried overlap, so the overlap counts against
      // maxTokens in every piece.
      int currentTokens = TokenCounter.countTokens( currentChunk.toString() );
      int sentenceTokens = TokenCounter.countTokens( sentence );

      // The hasNewText guard keeps an empty or overlap-only piece from being emitted when the
      // first sentence, alone or after the overlap, is already too big.
      if ( hasNewText && currentTokens + sentenceTokens > maxTokens ) {
        // Example with maxTokens 10, overlapTokens 2 and sentences of 4, 5 and 3 tokens: 4+5 fits,
        // 9+3 does not, so the first two are emitted and the new piece starts with their last 2
        // tokens before the third.
        chunks.add( currentChunk.toString().trim() );

        String overlap =
            TokenCounter.getLastTokens( currentChunk.toString(), overlapTokens );
        currentChunk = new StringBuilder( overlap );
        if ( !overlap.isEmpty() ) {
          currentChunk.append( " " );
        }
        hasNewText = false;
      }

      // A sentence that alone exceeds maxTokens is cut by splitOnWords. The flush above has
      // already run if earlier text existed, so the first word piece joins only the overlap, and
      // each later one first emits the piece before it.
      if ( sentenceTokens > maxTokens ) {
        List< String > wordChunks =
            splitOnWords( sentence, maxTokens, overlapTokens );
        for ( String wordChunk : wordChunks ) {
          if ( hasNewText ) {
            chunks.add( currentChunk.toString().trim() );

            String overlap =
                TokenCounter.getLastTokens( currentChunk.toString(), overlapTokens );
            currentChunk = new StringBuilder( overlap );
            if ( !overlap.isEmpty() ) {
              currentChunk.append( " " );
            }
          }
          currentChunk.append( wordChunk ).append( " " );
          hasNewText = true;
        }
      } else {
        currentChunk.append( sentence ).append( " " );
      }
      // After the word loop the last word piece is still open in currentChunk, so following short
      // sentences can be added to it.
      hasNewText = true;
    }

    if ( currentChunk.length() > 0 ) {
      chunks.add( currentChunk.toString().trim() );
    }

    return chunks;
  }

  /**
   * Counts words, not TokenCounter tokens: each word adds one, and a piece is emitted when it
   * holds maxTokens words and another word arrives. With maxTokens 4, overlapTokens 1 and words w1
   * to w6, the pieces are 'w1 w2 w3 w4' and 'w4 w5 w6'.
   */
  private List< String > splitOnWords( String text, int maxTokens, int overlapTokens ) {
    List< String > chunks = new ArrayList<>();
    String[] words = text.split( "\\s+" );

    StringBuilder currentChunk = new StringBuilder();
    int tokenCount = 0;

    for ( String word : words ) {
      if ( tokenCount >= maxTokens && currentChunk.length() > 0 ) {
        chunks.add( currentChunk.toString().trim() );

        String[] chunkWords = currentChunk.toString().split( "\\s+" );
        int startIdx = Math.max( 0, chunkWords.length - overlapTokens );
        currentChunk = new StringBuilder();
        for ( int i = startIdx; i < chunkWords.length; i++ ) {
          currentChunk.append( chunkWords[ i ] ).append( " " );
        }
        // The count restarts at overlapTokens, the number of words kept; with overlapTokens 0
        // nothing is kept and the count restarts at 0.
        tokenCount = overlapTokens;
      }

      currentChunk.append( word ).append( " " );
      tokenCount++;
    }

    if ( currentChunk.length() > 0 ) {
      chunks.add( currentChunk.toString().trim() );
    }

    return chunks;
  }

  /**
   * A random UUID per chunk, so ids differ on every run even for the same input.
   */
  private String generateId() {
    return UUID.randomUUID().toString();
  }
}
