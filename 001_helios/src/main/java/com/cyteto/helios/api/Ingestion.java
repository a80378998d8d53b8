package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The whole ingestion of a site in one call: discover, text, summarize, chunk, vocab, embed and
 * import, in the site's temp dir and data dir.
 */
public class Ingestion {

  private static final Logger log = LogManager.getLogger( Ingestion.class );

  /**
   * Runs the stages in order and stops after the first one that fails completely (2). Summaries
   * are made only when summarize is set and the site names a summarizer-llm-server; without one
   * they are skipped with a warning. With denseOnly no vocabulary is built. pipelineTracker gets
   * one step per stage and may stop the run; stageTracker is handed to each stage. Both may be
   * null.
   */
  public static IngestionStatus ingest( HeliosDeveloperConfig config, SiteConfig siteConfig,
      boolean verbose, boolean denseOnly, int batchSize, boolean progress, boolean summarize,
      ProgressTracker pipelineTracker, ProgressTracker stageTracker ) {

    String tempDir = config.getSiteTempDir( siteConfig );
    String dataDir = config.getSiteDataDir( siteConfig );
    String chunksPath = tempDir + "/chunks.jsonl";

    // The site's discard phrases: the global ones are already merged into every source.
    Set<String> discardPhrases = new LinkedHashSet<>();
    for ( SourceConfig source : siteConfig.getSources() ) {
      discardPhrases.addAll( source.getDiscardPhrases() );
    }

    boolean summarizer = siteConfig.getSummarizerLlmServer() != null;
    if ( summarize && !summarizer ) {
      log.warn( "ingest - Warning: no summarizer-llm-server in site '" + siteConfig.getName()
          + "', summaries are skipped" );
    }

    // A null stage is skipped.
    Map<String, IntSupplier> stages = new LinkedHashMap<>();
    stages.put( "discover", () -> Discovering.discover( tempDir, siteConfig, verbose, progress, stageTracker ) );
    stages.put( "text", () -> TextExtraction.extract( config, tempDir, tempDir + "/sources.txt",
        new ArrayList<>( discardPhrases ), verbose, stageTracker ) );
    stages.put( "summarize", summarize && summarizer
        ? () -> Summarization.summarize( config, siteConfig, tempDir, verbose, stageTracker ) : null );
    stages.put( "chunk", () -> Chunking.chunk( config, tempDir, verbose, false, stageTracker ) );
    stages.put( "vocab", denseOnly ? null : () -> VocabularyBuilding.build( dataDir, new File( chunksPath ),
        config.getMaxVocabularySize(), config.getLanguage(), verbose, false, stageTracker ) );
    stages.put( "embed", () -> Embedding.embed( config, tempDir, dataDir, chunksPath, config.getLanguage(),
        config.getBm25K1(), config.getBm25B(), verbose, false, stageTracker ) );
    stages.put( "import", () -> Importing.perform( config, dataDir, new File( tempDir, "chunks-embedded.jsonl" ),
        config.getCollectionName( siteConfig ), batchSize, denseOnly, verbose, stageTracker ) );

    IngestionStatus status = new IngestionStatus( siteConfig.getName() );
    if ( pipelineTracker != null ) pipelineTracker.start( stages.size() );
    for ( Map.Entry<String, IntSupplier> stage : stages.entrySet() ) {
      if ( stage.getValue() == null ) {
        status.add( stage.getKey(), null );
        continue;
      }
      try {
        if ( pipelineTracker != null ) pipelineTracker.step( stage.getKey() );
        status.add( stage.getKey(), stage.getValue().getAsInt() );
      }
      catch ( StopProgressException e ) {
        log.warn( "Ingestion was stopped by user before " + stage.getKey() );
        status.add( stage.getKey(), 2 );
      }
      catch ( RuntimeException e ) {
        // A stage reports a user stop, or a fault it did not catch, as a RuntimeException.
        log.error( "ingest - Error: " + stage.getKey() + " failed: " + e.getMessage() );
        status.add( stage.getKey(), 2 );
      }
      if ( status.getStatusCode() == 2 ) break;
    }
    if ( pipelineTracker != null ) pipelineTracker.complete();
    return status;
  }
}
