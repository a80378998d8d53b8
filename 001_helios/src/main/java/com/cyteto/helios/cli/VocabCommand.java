/*
 * Runs the vocabulary step for one site from the command line. After the help check, config
 * overrides and site loading, it resolves the site temp and data dirs, the chunks input file, the
 * vocabulary limit, the stopword language and the pretty flag. perform passes these to
 * VocabularyBuilding.build, whose result becomes the exit code; help returns 0 and a missing site
 * config returns 2.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.VocabularyBuilding;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Vocabulary building command.
 *
 * Usage:
 *   helios vocab [options] <site-file>
 *
 * Arguments:
 *   site-file               Site configuration file
 *
 * Options:
 *   --chunks <file>        Input chunks JSONL file in the site temp dir (default: chunks.jsonl)
 *   --max-vocab <n>         Maximum vocabulary size (default: 100000)
 *   --language <lang>       Language for stopwords: en, de, none (default: configured language)
 *   -p, --pretty            Pretty print JSON output
 */
public class VocabCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger( VocabCommand.class );

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        // These three options are long-only: --chunks, --max-vocab and --language have no short
        // form.
        options.addOption( null, "chunks", true, "Input chunks JSONL file (default: target/chunks.jsonl)" );
        options.addOption( null, "max-vocab", true, "Maximum vocabulary size (default: 100000)" );
        options.addOption( null, "language", true, "Language for stopwords: en, de, none (default: en)" );
        options.addOption( "p", "pretty", false, "Pretty print JSON output" );
        return options;
    }

    @Override
    public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd ) throws ParseException {

        if( handleHelp( cmd, createOptions() ) ) {
            return 0;
        }

        // Applied before site loading and before config.getLanguage() is read below, so the
        // language default comes from the overridden config.
        handleHeliosDeveloperConfig( cmd, args, config );

        SiteConfig siteConfig = loadSiteConfig( cmd, config );
        if( siteConfig == null ) {
            log.error( "" );
            printUsageLine();
            log.error( "Use 'helios vocab -h' for help" );
            return 2;
        }

        String siteName = siteConfig.getName();

        String tempDir = getSiteTempDir( cmd, config, siteName );
        String dataDir = getSiteDataDir( cmd, config, siteName );

        // The chunks name is relative to the temp dir: with temp dir work/docs and --chunks
        // c2.jsonl the input is work/docs/c2.jsonl.
        String chunks = "chunks.jsonl";
        if( cmd.hasOption( "chunks" ) ) {
            chunks = cmd.getOptionValue( "chunks" );
        }

        File inputFile = new File( tempDir + "/" + chunks );
        // An absent --max-vocab gives 100000. A non-numeric value makes parseInt throw
        // NumberFormatException, which leaves execute as an unchecked exception rather than a
        // ParseException.
        int maxVocab = Integer.parseInt( cmd.getOptionValue( "max-vocab", "100000" ) );
        // A given --language wins; otherwise the configured language is used.
        String language = cmd.getOptionValue( "language", config.getLanguage() );
        // Set by either -p or --pretty.
        boolean pretty = cmd.hasOption( "p" );

        return perform( dataDir, inputFile, maxVocab, language, verbose, pretty );
    }

    /**
     * Lets a caller build the vocabulary from resolved values without command-line parsing or site
     * loading; verbose and pretty are passed through unchanged.
     */
    public int perform( String dataDir, File inputFile, int maxVocab,
            String language, boolean verbose, boolean pretty ) {
        return VocabularyBuilding.build( dataDir, inputFile, maxVocab, language, verbose, pretty, null );
    }

    @Override
    protected void printUsageLine() {
        log.error( "Usage: helios vocab <site-file>" );
    }

    @Override
    protected void printHelp( Options options ) {
        HelpFormatter formatter = new HelpFormatter();

        log.info( "helios vocab - Build vocabulary and IDF statistics" );
        log.info( "" );
        formatter.printHelp( "helios vocab [options] <site-file>", options );
        log.info( "" );

        log.info( "Required:" );
        log.info( "  <site-file>       Site configuration file" );
        log.info( "" );

        log.info( "First pass of hybrid search: compute vocabulary and IDF from corpus" );
        log.info( "" );

        log.info( "Examples:" );
        log.info( "  helios vocab manual_de.site" );
        log.info( "  helios vocab docs.site --language de" );
    }
}
