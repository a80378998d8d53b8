/*
 * Runs the text step for one site from the command line. It checks for help, applies developer
 * config overrides and loads the site file, then resolves the site temp dir and the sources list
 * path inside it. Discard phrases from every source of the site are merged into one list without
 * duplicates. perform hands all of this to TextExtraction.extract and returns its result as the
 * exit code, while help returns 0 and a missing site config returns 2.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.TextExtraction;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Text extraction from documents command.
 *
 * Usage:
 *   helios text [options] <site-file>
 *
 * Arguments:
 *   site-file               Site configuration file
 *
 * Options:
 *   -s <path>               Sources list file (default: sources.txt in the site temp dir)
 *   --config.<key>=<value>   Override configuration
 *   -v, --verbose            Show detailed output
 */
public class TextCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger( TextCommand.class );

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        // The value is optional; without it execute uses sources.txt in the site temp dir.
        options.addOption( "s", "sources", true, "Sources list file (default: sources.txt in the site temp dir)" );
        return options;
    }

    @Override
    public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd ) throws ParseException {

        // Help is checked first, so a help request returns 0 before any override is applied or any
        // site file is read.
        if( handleHelp( cmd, createOptions() ) ) {
            return 0;
        }

        // Overrides go into config before the site is loaded, so loading and every later step see
        // the overridden values.
        handleHeliosDeveloperConfig( cmd, args, config );

        SiteConfig siteConfig = loadSiteConfig( cmd, config );
        // A null site config ends the command with exit code 2, after the usage line and a pointer
        // to the help.
        if( siteConfig == null ) {
            log.error( "" );
            printUsageLine();
            log.error( "Use 'helios text -h' for help" );
            return 2;
        }

        String siteName = siteConfig.getName();

        String tempDir = getSiteTempDir( cmd, config, siteName );

        // For a temp dir of work/docs and no -s, the sources list is read from
        // work/docs/sources.txt.
        String sourcesFile = cmd.getOptionValue( "s", tempDir + "/sources.txt" );

        // The discard phrases of all sources apply to every file, as in Summarization.
        List<String> discardPhrases = siteConfig.getSources().stream()
            .flatMap( source -> source.getDiscardPhrases().stream() ).distinct().collect( Collectors.toList() );

        // The phrase list keeps first-seen order: a source with Menu and Footer and a source with
        // Footer give Menu, Footer.
        return perform( config, tempDir, sourcesFile, discardPhrases, verbose );
    }

    /**
     * Lets a caller run extraction with values already resolved, without command-line parsing or
     * site loading.
     */
    public int perform( HeliosDeveloperConfig config, String tempDir, String sourcesFile, List<String> discardPhrases, boolean verbose ) {
        return TextExtraction.extract( config, tempDir, sourcesFile, discardPhrases, verbose, null );
    }

    @Override
    protected void printUsageLine() {
        log.error( "Usage: helios text <site-file>" );
    }

    @Override
    protected void printHelp( Options options ) {
        // The title and fixed sections go through the logger at info level, and the option table
        // printed by HelpFormatter sits between them.
        HelpFormatter formatter = new HelpFormatter();

        log.info( "helios text - Extract text from documents" );
        log.info( "" );
        formatter.printHelp( "helios text [options] <site-file>", options );
        log.info( "" );

        log.info( "Required:" );
        log.info( "  <site-file>       Site configuration file" );
        log.info( "" );

        log.info( "Options:" );
        log.info( "  -v, --verbose      Show detailed output" );
        log.info( "" );

        log.info( "HeliosDeveloperConfig overrides:" );
        log.info( "  --config.normalizeWhitespace=true|false" );
        log.info( "  --config.removeControlChars=true|false" );
        log.info( "  --config.convertTablesToText=true|false" );
        log.info( "" );

        log.info( "Supported formats:" );
        log.info( "  - HTML (html, htm)" );
        log.info( "  - PDF (pdf)" );
        log.info( "  - Microsoft Word (docx)" );
        log.info( "  - OpenDocument Text (odt)" );
        log.info( "  - Microsoft Excel (xlsx)" );
        log.info( "  - Source Code (java, js, py, sh, bat, cpp, go, rs, etc.)" );
        log.info( "  - Text Files (txt, md)" );
        log.info( "" );

        log.info( "Examples:" );
        log.info( "  helios text manual_de.site" );
        log.info( "  helios text docs.site -v" );
    }
}
