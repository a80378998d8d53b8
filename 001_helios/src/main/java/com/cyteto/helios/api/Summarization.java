/*
 * Produces an LLM summary for each extracted text file in the texts folder under the given temp
 * directory, then one overview built from those summaries. Each text is trimmed, stripped of every
 * configured source's discard phrases, cut to a size limit and sent to the summarizer client, and
 * the reply is stored beside it as _summary_ plus the text file's name. Summaries not older than
 * their text, and an overview not older than any collected summary, are reused. The source mapping
 * is loaded first, gains an entry for each new summary during the loop, and is written back after
 * the overview step.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Summarization: generate concise summaries of extracted texts from the text
 * workdir.
 *
 * <ul>
 *   <li>Uses the summarizer LLM server configured in the site config.</li>
 *   <li>Also generates a site-level overview covering all documents.</li>
 * </ul>
 */
public class Summarization {

  private static final Logger log = LogManager.getLogger( Summarization.class );

  /**
   * Texts shorter than this after trimming and discard-phrase removal get no summary, are counted
   * as skipped and are left out of the overview input.
   */
  private static final int MIN_DOC_CHARS = 200;
  /**
   * Longer texts are cut to their first 8000 characters plus a truncation marker, so a
   * 10000-character text sends 8000 characters and the marker.
   */
  private static final int MAX_DOC_CHARS = 8000;
  /**
   * Checked only after each summary and its separator are appended, so the overview input can
   * exceed this by up to one summary, the separator and the omission marker.
   */
  private static final int MAX_SITE_INPUT_CHARS = 12000;

  private static final String DOC_SUMMARY_PROMPT =
      "Summarize the following document in 2-3 paragraphs. " +
      "Focus on the main topics, key features, and important information. " +
      "Write the summary in the same language as the document.";


  /**
   * Returns 0 on every path that returns, whether summaries were written, reused, skipped or
   * failed; per-file IOExceptions are logged and the loop moves on. A StopProgressException is
   * rethrown inside a RuntimeException, and then the mapping is not written and the tracker is not
   * completed.
   */
  public static int summarize( HeliosDeveloperConfig config, SiteConfig siteConfig, String tempDir,
      boolean verbose, ProgressTracker progressTracker ) {

    File textsDir = new File( tempDir, "texts" );
    if ( !textsDir.exists() ) {
      log.warn( "Summarization skipped: texts directory not found at " + textsDir );
      return 0;
    }

    File mappingFile = new File( textsDir, "sources-mapping.properties" );
    // Loaded before the loop so each new summary can inherit its text file's source URI and the
    // whole map can be written back at the end.
    Map<String, String> sourceMapping = loadSourceMapping( mappingFile );

    // The filter keeps earlier summaries, the site summary among them, from being summarized again.
    File[] textFiles = textsDir.listFiles(
        f -> f.isFile() && f.getName().endsWith( ".txt" ) && !f.getName().startsWith( "_summary_" )
            && !f.getName().equals( "_site_summary.txt" ) );

    // listFiles returns null when the path is not a readable directory, which takes the same exit
    // as an empty folder.
    if ( textFiles == null || textFiles.length == 0 ) {
      log.info( "Summarization skipped: no text files found in " + textsDir );
      return 0;
    }

    // Sorting by path fixes the processing order, and with it the order in which summaries are
    // joined for the overview.
    Arrays.sort( textFiles );

    log.info( "========================================" );
    log.info( "summarize - Summarize extracted texts" );
    log.info( "========================================" );
    log.info( "Found " + textFiles.length + " text file(s) to summarize" );

    LlmClient llm = LlmClientFactory.create( siteConfig.getSummarizerLlmServer() );

    int totalSteps = textFiles.length + 1;
    if ( progressTracker != null ) progressTracker.start( totalSteps );

    List<String> docSummaries = new ArrayList<>();
    // Holds the modification time of each collected summary, reused or new, for the overview
    // staleness check below.
    List<Long> summaryModTimes = new ArrayList<>();
    int generated = 0;
    int skipped = 0;

    try {
      for ( File textFile : textFiles ) {
        File summaryFile = new File( textsDir, "_summary_" + textFile.getName() );

        // Skip if summary is up-to-date (newer than source text)
        if ( summaryFile.exists() && summaryFile.lastModified() >= textFile.lastModified() ) {
          if ( verbose ) log.info( "Up-to-date: " + summaryFile.getName() );

          // Equal timestamps count as current because of the >= test. If reading the reused
          // summary fails, it is neither counted nor fed into the overview, though the progress
          // step below still runs.
          try {
            String existing = new String( Files.readAllBytes( summaryFile.toPath() ), StandardCharsets.UTF_8 );
            docSummaries.add( existing );
            summaryModTimes.add( summaryFile.lastModified() );
            skipped++;
          }
          catch ( IOException e ) {
            log.warn( "Could not read existing summary " + summaryFile.getName() + ": " + e.getMessage() );
          }

          if ( progressTracker != null )
            progressTracker.step( "Skipped (up-to-date): " + textFile.getName() );
        }
        else {
          try {
            String text = new String( Files.readAllBytes( textFile.toPath() ), StandardCharsets.UTF_8 );

            // Apply the discard phrases of all configured sources
            text = text.trim();
            // Phrases from every configured source are applied to every text, whatever source it
            // came from; trimming on both sides keeps the length check on visible content.
            for ( SourceConfig source : siteConfig.getSources() ) {
              for ( String phrase : source.getDiscardPhrases() )
                text = TextExtraction.applyDiscardPhrase( text, phrase );
            }
            text = text.trim();

            // Skip short/empty files
            if ( text.length() < MIN_DOC_CHARS ) {
              log.info( "  Skipped (too short, " + text.length() + " chars): " + textFile.getName() );
              if ( progressTracker != null )
                progressTracker.step( "Skipped (too short): " + textFile.getName() );
              skipped++;
              continue;
            }

            // Truncate very long texts
            if ( text.length() > MAX_DOC_CHARS ) {
              text = text.substring( 0, MAX_DOC_CHARS ) + "\n[... truncated ...]";
            }

            log.info( "Summarizing (" + ( generated + skipped + 1 ) + "/" + textFiles.length + "): " + textFile.getName() );
            if ( progressTracker != null )
              progressTracker.step( "Summarizing: " + textFile.getName() );

            String content = "Document: " + textFile.getName() + "\n\n" + text;
            String summary = llm.chat( DOC_SUMMARY_PROMPT, content ).getText().trim();

            Files.write( summaryFile.toPath(), summary.getBytes( StandardCharsets.UTF_8 ) );
            docSummaries.add( summary );
            // Taken after the write so the overview check compares against this file's own
            // timestamp.
            summaryModTimes.add( summaryFile.lastModified() );
            generated++;

            // Register in source mapping
            String originalSource = sourceMapping.get( textFile.getName() );
            if ( originalSource != null )
              sourceMapping.put( summaryFile.getName(), originalSource );
          }
          catch ( IOException e ) {
            log.error( "Failed to summarize " + textFile.getName() + ": " + e.getMessage() );
          }
        }
      }

      log.info( "Per-document summaries: " + generated + " generated, " + skipped + " up-to-date" );

      // Generate site-level summary from all document summaries
      File siteSummaryFile = new File( textsDir, "_site_summary.txt" );
      // The overview is rebuilt when missing or when any collected summary is strictly newer: with
      // the overview at time 100, summaries at 90 and 100 reuse it, one at 101 rebuilds it.
      boolean siteSummaryNeeded = !siteSummaryFile.exists() || summaryModTimes.stream()
          .anyMatch( t -> t > siteSummaryFile.lastModified() );

      // With no collected summaries nothing is written and nothing is logged, even when the
      // overview file is missing.
      if ( !docSummaries.isEmpty() && siteSummaryNeeded ) {
        try {
          log.info( "Generating site-level summary from " + docSummaries.size() + " document summaries..." );
          if ( progressTracker != null )
            progressTracker.step( "Generating site-level summary" );

          // With summaries of 7000, 6000 and 3000 characters, the total after the second is 13014
          // including two 7-character separators, so the omission marker is added and the third is
          // dropped.
          StringBuilder combined = new StringBuilder();
          for ( String s : docSummaries ) {
            combined.append( s ).append( "\n\n---\n\n" );
            if ( combined.length() > MAX_SITE_INPUT_CHARS ) {
              combined.append( "[... further documents omitted ...]" );
              break;
            }
          }

          String topic = siteConfig.getTopic();
          String topicPart = ( topic != null && !topic.isEmpty() ) ? " about " + topic : "";
          String sitePrompt =
              "The following are summaries of individual documents from a documentation site" + topicPart + ". " +
              "Write a comprehensive overview of the entire system in 3-5 paragraphs, " +
              "covering the main areas, key concepts, and overall structure. " +
              "Write in the same language as the summaries.";

          String siteSummary = llm.chat( sitePrompt, combined.toString() ).getText();
          Files.write( siteSummaryFile.toPath(), siteSummary.getBytes( StandardCharsets.UTF_8 ) );
          log.info( "Site-level summary written to: " + siteSummaryFile.getName() );
        }
        catch ( IOException e ) {
          log.error( "Failed to generate site-level summary: " + e.getMessage() );
        }
      }
      else if ( !siteSummaryNeeded ) {
        log.info( "Site-level summary up-to-date, skipping" );
      }
    }
    catch ( com.cyteto.helios.api.StopProgressException e ) {
      throw new RuntimeException( "Summarization was stopped by user.", e );
    }

    // Rewritten even when no summary was added, carrying forward every entry that was loaded.
    writeSourceMapping( mappingFile, sourceMapping );

    if ( progressTracker != null ) progressTracker.complete();
    return 0;
  }


  /**
   * Splits each line at its first equals sign, so values may hold more; blank lines, # comments
   * and lines with no key are skipped, and a repeated key keeps its last value. A missing file
   * gives an empty map, and since readAllLines fails before any entry is added, a read error also
   * gives an empty map.
   */
  static Map<String, String> loadSourceMapping( File mappingFile ) {
    Map<String, String> mapping = new LinkedHashMap<>();
    if ( !mappingFile.exists() ) return mapping;
    try {
      for ( String line : Files.readAllLines( mappingFile.toPath(), StandardCharsets.UTF_8 ) ) {
        line = line.trim();
        if ( line.isEmpty() || line.startsWith( "#" ) ) continue;
        int eqPos = line.indexOf( '=' );
        if ( eqPos > 0 ) {
          String key = line.substring( 0, eqPos );
          // Each doubled backslash becomes one, undoing the escaping applied when either writer
          // stored the value.
          String value = line.substring( eqPos + 1 ).replace( "\\\\", "\\" );
          mapping.put( key, value );
        }
      }
    }
    catch ( IOException e ) {
      log.warn( "Could not read source mapping: " + e.getMessage() );
    }
    return mapping;
  }


  /**
   * Replaces the file's contents with a header comment and one key=value line per entry in map
   * order, doubling backslashes in values only; a write failure is only logged.
   */
  private static void writeSourceMapping( File mappingFile, Map<String, String> mapping ) {
    try {
      StringBuilder sb = new StringBuilder();
      sb.append( "# Mapping of output filenames to original source URIs\n" );
      for ( Map.Entry<String, String> entry : mapping.entrySet() )
        sb.append( entry.getKey() ).append( '=' ).append( entry.getValue().replace( "\\", "\\\\" ) ).append( '\n' );
      Files.write( mappingFile.toPath(), sb.toString().getBytes( StandardCharsets.UTF_8 ),
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );
    }
    catch ( IOException e ) {
      log.warn( "Could not write source mapping: " + e.getMessage() );
    }
  }
}
