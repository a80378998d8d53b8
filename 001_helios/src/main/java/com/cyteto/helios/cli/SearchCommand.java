/*
 * Runs the search command. It reads a site, a query and result options from the command line,
 * queries the site's collection through the Search API, and logs each hit with its scores and
 * metadata. Hybrid dense-plus-sparse search is the default, and --dense-only switches to the plain
 * query. The Search object is closed as soon as results come back, before any output. execute does
 * the parsing and checks, then calls the same perform method that programmatic callers use.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.SearchResult;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Search command implementation
 */
public class SearchCommand extends BaseCommand {

  private static final Logger log = LogManager.getLogger( SearchCommand.class );

  @Override
  public Options createOptions() {
    final Options options = super.createOptions();
    options.addOption( "n", "limit", true, "Number of results to return (default: 5)" );
    // Has no short name, so only --no-text is accepted, and it takes no value.
    options.addOption( null, "no-text", false, "Do not show text content in results" );
    return options;
  }

  @Override
  public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {

    if (handleHelp(cmd, createOptions())) {
      return 0;
    }

    handleHeliosDeveloperConfig(cmd, args, config);

    final SiteConfig site = loadSiteConfig(cmd, config);
    if (site == null) {
      log.error("");
      printUsageLine();
      log.error("Use 'helios search -h' for help");
      return 2;
    }

    final String[] remainingArgs = getRemainingArgs(cmd);
    if (remainingArgs.length == 0) {
      printError("Query is required");
      log.error("");
      printUsageLine();
      log.error("Use 'helios search -h' for help");
      return 2;
    }

    final String query = String.join(" ", remainingArgs);
    // Defaults to 5. A non-numeric value throws NumberFormatException out of execute, which Main
    // turns into exit code 2; zero or negative values are passed on unchecked.
    final int limit = Integer.parseInt(cmd.getOptionValue("n", "5"));
    // Hybrid is the default, and the flag only turns it off.
    final boolean hybridMode = !cmd.hasOption("dense-only");
    final boolean showText = !cmd.hasOption("no-text");

    // verbose is the command's field, not a value read in this method.
    return perform(config, site, query, limit, hybridMode, verbose, showText);
  }

  /**
   * Execute search with extracted parameters (programmatic API)
   */
  public int perform(final HeliosDeveloperConfig config, final SiteConfig site, final String query,
                     final int limit, final boolean hybridMode, final boolean verbose) {
    // Six-argument form for callers with no showText choice; it always shows text.
    return perform(config, site, query, limit, hybridMode, verbose, true);
  }

  public int perform(final HeliosDeveloperConfig config, final SiteConfig site, final String query,
                     final int limit, final boolean hybridMode, final boolean verbose, final boolean showText) {
    try {
      log.info("Searching for: \"" + query + "\"");
      log.info("Collection: " + config.getCollectionName(site));
      log.info("Mode: " + (hybridMode ? "Hybrid (dense + sparse vectors)" : "Dense only"));
      log.info("");

      com.cyteto.helios.api.Search apiSearch = new com.cyteto.helios.api.Search(config, site).setVerbose(verbose);

      List<SearchResult> results;
      // If the query throws, the finally block still closes the search, and an IOException then
      // reaches the outer catch, which returns 2.
      try {
        if (hybridMode) {
          results = apiSearch.queryHybrid(query, limit);
        } else {
          results = apiSearch.query(query, limit);
        }
      } finally {
        // Closed before printing, and also when the search fails. The result list is used after
        // the close.
        apiSearch.close();
      }

      // An empty list is a normal outcome with exit code 0, not an error.
      if (results.isEmpty()) {
        log.info("No results found.");
      } else {
        log.info("Found " + results.size() + " results:");
        log.info("");

        int i = 1;
        for (SearchResult result : results) {
          log.info("Result " + i + ":");
          // Scores are printed with four decimals, so 0.83456 becomes 0.8346.
          log.info("  Score: " + String.format("%.4f", result.getScore()));
          if (result.getDenseScore() != null) {
            log.info("  Score (dense):  " + String.format("%.4f", result.getDenseScore()));
          }
          // There are three cases: a sparse score is printed; with no sparse score but a dense
          // one, a dash and a note are printed; with neither, no sparse line appears.
          if (result.getSparseScore() != null) {
            log.info("  Score (sparse): " + String.format("%.4f", result.getSparseScore()));
          } else if (result.getDenseScore() != null) {
            // The bound shown is three times the limit, so 15 for the default limit of 5; here it
            // is only printed.
            log.info("  Score (sparse): -      (not in top " + (limit * 3) + " sparse results)");
          }

          // Each metadata field is optional, and its line is skipped when the value is null.
          if (result.getDocumentName() != null) {
            log.info("  Document: " + result.getDocumentName());
          }

          if (result.getSourceUrl() != null) {
            log.info("  Source: " + result.getSourceUrl());
          }

          if (result.getChunkId() != null) {
            log.info("  Chunk ID: " + result.getChunkId());
          }

          // Text content
          if (showText && result.getText() != null) {
            log.info("  Text: " + result.getText());
          }

          // Extended metadata (only in verbose mode)
          if (verbose) {
            if (result.getChapterTitle() != null) {
              log.info("  Chapter: " + result.getChapterTitle());
            }
            if (result.getLineNumber() != null) {
              log.info("  Line: " + result.getLineNumber());
            }
          }

          log.info("");
          i++;
        }
      }

      return 0;
    } catch (IOException e) {
      printError("searching: " + e.getMessage());
      return 2;
    }
  }

  @Override
  protected void printUsageLine() {
    log.error("Usage: helios search <site-file> <query>");
  }

  @Override
  protected void printHelp(Options options) {
    final HelpFormatter formatter = new HelpFormatter();
    log.info("helios search - Search the vector database");
    log.info("");
    formatter.printHelp("helios search [options] <site-file> <query>", options);
    log.info("");
    log.info("Required:");
    log.info("  <site-file>       Site configuration file");
    log.info("  <query>           Search query text");
    log.info("");
    log.info("Optional:");
    log.info("  -n, --limit       Number of results (default: 5)");
    log.info("  --dense-only      Use dense-only search (disable hybrid)");
    log.info("  --no-text         Do not show text content in results");
    log.info("  -v, --verbose     Show detailed output including dense and sparse score decomposition");
    log.info("");
    log.info("Note: Hybrid search (dense + sparse/BM25 vectors) is used by default if a vocab file exists.");
    log.info("");
    log.info("Examples:");
    log.info("  helios search manual_de.site \"machine learning\"");
    log.info("  helios search docs.site \"what is AI?\" -n 10");
    log.info("  helios search uruguay.site \"river\" --dense-only");
  }
}
