/*
 * Implements the ask command. It reads a site and a question from the command line, collects files
 * attached with -f, hands everything to the Question API, and then logs the answer and its
 * sources. execute checks its input in a fixed order (help, developer config, site, question text)
 * and returns 2 at the first failure. The two perform overloads are the programmatic path, and the
 * shorter one attaches no files. A -n value is written into the shared config object before the
 * query runs.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Questions command implementation - ask questions using RAG
 */
public class QuestionCommand extends BaseCommand {

  private static final Logger log = LogManager.getLogger( QuestionCommand.class );

  @Override
  public Options createOptions() {
    final Options options = super.createOptions();
    options.addOption( "n", "context-size", true, "Number of context chunks to retrieve (default: contextWindow of config.properties, 5)" );
    // The option takes an argument, and getOptionValues in execute gathers every occurrence, so -f
    // may be given more than once.
    options.addOption( "f", "file", true,
        "Attach a file; its text is extracted and added to the question (can be used multiple times)" );
    return options;
  }

  @Override
  public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {

    // Checked before anything else, so when it returns true no site or question is needed and the
    // exit code is 0.
    if (handleHelp(cmd, createOptions())) {
      return 0;
    }

    handleHeliosDeveloperConfig(cmd, args, config);

    final SiteConfig site = loadSiteConfig(cmd, config);
    // A null site means no usable site was obtained; this only adds usage hints and returns 2.
    if (site == null) {
      log.error("");
      printUsageLine();
      log.error("Use 'helios ask -h' for help");
      return 2;
    }

    final String[] remainingArgs = getRemainingArgs(cmd);
    // With no words left over there is no question to send, so this is a usage error with exit
    // code 2.
    if (remainingArgs.length == 0) {
      printError("Question is required");
      log.error("");
      printUsageLine();
      log.error("Use 'helios ask -h' for help");
      return 2;
    }

    // Leftover words are joined with single spaces, so What, is and AI give "What is AI". A quoted
    // argument keeps its inner spacing because each argument is joined whole.
    final String question = String.join(" ", remainingArgs);

    final List<File> files = new ArrayList<>();
    // This returns null when -f never appeared, hence the check. The paths are only wrapped in
    // File here and are not checked for existence.
    final String[] fileArgs = cmd.getOptionValues( "f" );
    if ( fileArgs != null ) {
      for ( String path : fileArgs ) {
        files.add( new File( path ) );
      }
    }
    // -n sets the context window: the number of hits and of neighbours taken around each.
    if (cmd.hasOption("n")) {
      // parseInt throws NumberFormatException on non-numeric text, which escapes execute and
      // becomes exit code 2 in Main. The value stays set in this config object afterwards.
      config.setContextWindow(Integer.parseInt(cmd.getOptionValue("n")));
    }
    // verbose and denseOnly are command fields, not values read in this method, and are passed on
    // as they stand.
    return perform(config, site, question, files, verbose, denseOnly);
  }

  /**
   * Execute questions with extracted parameters (programmatic API)
   */
  public int perform(final HeliosDeveloperConfig config, final SiteConfig site, final String question,
                     final boolean verbose, final boolean denseOnly) {
    // Delegates with an empty immutable list, so callers without attachments get the same output
    // and error handling.
    return perform( config, site, question, Collections.emptyList(), verbose, denseOnly );
  }

  /**
   * Execute questions with extracted parameters (programmatic API); attaches files.
   */
  public int perform(final HeliosDeveloperConfig config, final SiteConfig site, final String question,
                     final List<File> files, final boolean verbose, final boolean denseOnly) {
    try {
      com.cyteto.helios.api.Question q = new com.cyteto.helios.api.Question();
      com.cyteto.helios.api.Answer answer =
          q.perform( config, site, question, files, verbose, denseOnly );

      // Print answer
      log.info("Answer:");
      log.info("========================================");
      log.info(answer.getText());
      log.info("========================================");

      // Print sources
      if (!answer.getSources().isEmpty()) {
        // The Sources block is left out entirely when the list is empty, so no bare heading is
        // printed.
        log.info("");
        log.info("Sources:");
        for (String source : answer.getSources()) {
          log.info("  - " + source);
        }
      }

      return 0;
    } catch (RuntimeException e) {
      printError(e.getMessage());
      return 2;
    }
  }

  @Override
  protected void printUsageLine() {
    // Shown after input errors, so it goes to the error log like the messages around it.
    log.error("Usage: helios ask <site-file> <question>");
  }

  @Override
  protected void printHelp(Options options) {
    final HelpFormatter formatter = new HelpFormatter();
    log.info("helios ask - Ask questions using RAG");
    log.info("");
    formatter.printHelp("helios ask [options] <site-file> <question>", options);
    log.info("");
    log.info("Ask questions to LLM using retrieved context from the vector database");
    log.info("");
    log.info("Required:");
    log.info("  <site-file>       Site configuration file");
    log.info("  <question>        Your question or prompt");
    log.info("");
    log.info("Optional:");
    log.info("  -n, --context-size  Number of chunks to retrieve (default: contextWindow of config.properties, 5)");
    log.info("  --dense-only      Use dense-only search (disable hybrid)");
    log.info("  -f, --file          Attach a file (text is extracted and added to the question); repeatable");
    log.info("  -v, --verbose       Show retrieved context");
    log.info("");
    log.info("Examples:");
    log.info("  helios ask manual_de.site \"What is machine learning?\"");
    log.info("  helios ask docs.site \"Explain the concept\" -n 5 -v");
    log.info("  helios ask docs.site \"Summarize this\" -f report.pdf -f notes.docx");
  }
}
