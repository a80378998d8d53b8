/*
 * Deletes a site's files on disk: always its work directory, and with --all its data directory
 * too. execute loads the site config only to learn the site name, resolves both directory paths
 * from it and calls deleteDir for each, merging the two return codes into one exit code.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger( CleanCommand.class );

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        options.addOption( null, "all", false,
            "Also delete persistent data directory (vector index, vocab)" );
        return options;
    }

    /**
     * Returns 0 after help or when every requested deletion succeeded or had nothing to delete,
     * and 2 if the site could not be loaded or any deletion failed.
     */
    @Override
    public int execute( String[] args, HeliosDeveloperConfig config, CommandLine commandLine )
        throws ParseException {

        if( handleHelp( commandLine, createOptions() ) ) {
            return 0;
        }

        // Runs before loadSiteConfig, so whatever it changes in config is in place when the site
        // and its directories are resolved.
        handleHeliosDeveloperConfig( commandLine, args, config );

        SiteConfig siteConfig = loadSiteConfig( commandLine, config );
        if( siteConfig == null ) {
            log.error( "" );
            printUsageLine();
            log.error( "Use 'helios clean -h' for help" );
            return 2;
        }

        String siteName = siteConfig.getName();
        boolean all = commandLine.hasOption( "all" );

        int rc = deleteDir( getSiteTempDir( commandLine, config, siteName ), "work" );
        if( all ) {
            // The data directory is attempted even if the work directory failed; Math.max keeps
            // the worse code, for example work failed (2) and data deleted (0) gives 2.
            rc = Math.max( rc, deleteDir( getSiteDataDir( commandLine, config, siteName ), "data" ) );
        }
        return rc;
    }

    /**
     * Recursively removes one directory and maps the outcome to an exit code: a missing directory
     * counts as success (0), an IOException gives 2. The label only names the directory in log
     * lines.
     */
    private int deleteDir( String path, String label ) {
        File dir = new File( path );
        if( !dir.exists() ) {
            log.info( "Nothing to clean ({}): {}", label, path );
            return 0;
        }
        try {
            FileUtils.deleteDirectory( dir );
            log.info( "Deleted {}: {}", label, path );
            return 0;
        } catch( IOException e ) {
            log.error( "Failed to delete {} directory {}: {}", label, path, e.getMessage() );
            return 2;
        }
    }

    @Override
    protected void printUsageLine() {
        log.error( "Usage: helios clean <site-file>" );
    }

    @Override
    protected void printHelp( Options options ) {
        HelpFormatter formatter = new HelpFormatter();

        log.info( "helios clean - Delete ingestion work files for a site" );
        log.info( "" );
        formatter.printHelp( "helios clean [options] <site-file>", options );
        log.info( "" );
        log.info( "By default deletes only the work directory (sources, texts, chunks, embeddings)." );
        log.info( "Use --all to also delete the data directory (vector index, vocab)." );
        log.info( "" );
        log.info( "Required:" );
        log.info( "  <site-file>    Site configuration file" );
        log.info( "" );
        log.info( "Optional:" );
        log.info( "  --all          Also delete persistent data directory" );
        log.info( "" );
        log.info( "Examples:" );
        log.info( "  helios clean files.site" );
        log.info( "  helios clean files.site --all" );
    }

}
