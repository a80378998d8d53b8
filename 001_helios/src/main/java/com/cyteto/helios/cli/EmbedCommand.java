/*
 * Runs the embed stage for one site from the command line. It reads the chunk, language and BM25
 * options, resolves the site's temp and data directories, and hands everything to Embedding.embed
 * through perform. Values not given on the command line come from the HeliosDeveloperConfig, so
 * perform can also be called directly with values that are already resolved.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Embedding;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmbedCommand extends BaseCommand {

	private static final Logger log = LogManager.getLogger( EmbedCommand.class );

	@Override
	public Options createOptions() {
		Options options = super.createOptions();
		options.addOption( null, "chunks", true, "Input chunks JSONL file (default: target/chunks.jsonl)" );
		options.addOption( null, "language", true, "Language for stopwords: en, de, none (default: en)" );
		options.addOption( null, "bm25-k1", true, "BM25 k1 parameter (default: 1.5)" );
		options.addOption( null, "bm25-b", true, "BM25 b parameter (default: 0.75)" );
		options.addOption( "p", "pretty", false, "Pretty print JSON output" );
		return options;
	}

	@Override
	public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd ) throws ParseException {
		if ( handleHelp( cmd, createOptions() ) ) {
			return 0;
		}

		// Runs before the site config and directories are read from config, so whatever it applies
		// to config is already in place for those lookups.
		handleHeliosDeveloperConfig( cmd, args, config );

		SiteConfig siteConfig = loadSiteConfig( cmd, config );
		// A null site config ends the command with exit code 2 after the usage line is printed.
		if ( siteConfig == null ) {
			log.error( "" );
			printUsageLine();
			log.error( "Use 'helios embed -h' for help" );
			return 2;
		}

		String siteName = siteConfig.getName();
		String tempDir = getSiteTempDir( cmd, config, siteName );
		String dataDir = getSiteDataDir( cmd, config, siteName );
		
		String chunks = "chunks.jsonl";
		if ( cmd.hasOption( "chunks" ) ) {
			chunks = cmd.getOptionValue( "chunks" );
		}
		// The chunks name is always joined onto the site temp directory, so --chunks sub/c.jsonl
		// reads tempDir/sub/c.jsonl rather than a path of its own.
		String input = tempDir + "/" + chunks;
		String language = cmd.getOptionValue( "language", config.getLanguage() );
		// Config defaults go through String.valueOf and back through parseDouble, so an absent
		// flag yields the configured value (1.5 stays 1.5). A non-numeric flag value throws
		// NumberFormatException out of execute.
		double k1 = Double.parseDouble( cmd.getOptionValue( "bm25-k1", String.valueOf( config.getBm25K1() ) ) );
		double b = Double.parseDouble( cmd.getOptionValue( "bm25-b", String.valueOf( config.getBm25B() ) ) );
		boolean pretty = cmd.hasOption( "p" );

		return perform( config, tempDir, dataDir, input, language, k1, b, verbose, pretty );
	}

	public int perform(
			HeliosDeveloperConfig config,
			String tempDir,
			String dataDir,
			String input,
			String language,
			double bm25K1,
			double bm25B,
			boolean verbose,
			boolean pretty ) {

		// The result of Embedding.embed is returned unchanged as the exit code, and the last
		// argument is always null from this path.
		return Embedding.embed(
			config, tempDir, dataDir, input, language, bm25K1, bm25B, verbose, pretty, null
		);
	}

	@Override
	protected void printUsageLine() {
		log.error( "Usage: helios embed <site-file>" );
	}

	@Override
	protected void printHelp( Options options ) {
		HelpFormatter formatter = new HelpFormatter();
		log.info( "helios embed - Add embeddings to JSONL chunk files" );
		log.info( "" );
		formatter.printHelp( "helios embed [options] <site-file>", options );
		log.info( "" );
		log.info( "Required:" );
		log.info( "  <site-file>       Site configuration file" );
		log.info( "" );
		log.info( "Adds embedding vectors to existing JSONL chunk files" );
		log.info( "" );
		log.info( "HeliosDeveloperConfig overrides:" );
		log.info( "  --config.embeddingModel=<model>" );
		log.info( "  --config.embeddingUrl=<url>" );
		log.info( "" );
		log.info( "Examples:" );
		log.info( "  helios embed manual_de.site" );
		log.info( "  helios embed docs.site --language de" );
	}

}
