/*
 * Runs the whole ingestion pipeline for one site from a single command. Its option set is the
 * union of the options of the six stage commands plus --no-summarize, so any stage flag is
 * accepted here. After the site config is loaded, perform copies the sparse-vector flags into the
 * shared HeliosDeveloperConfig and calls Ingestion.ingest once. It then logs the resulting status
 * and returns its status code as the exit code.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Ingestion;
import com.cyteto.helios.api.IngestionStatus;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IngestCommand extends BaseCommand {

	private static final Logger log = LogManager.getLogger( IngestCommand.class );

	@Override
	public Options createOptions() {
		Options options = super.createOptions();
		

		// Discover
		DiscoverCommand discover = new DiscoverCommand();
		// Each stage command starts from super.createOptions(), so the base options arrive several
		// times. In Commons CLI an option added under a key that is already present replaces the
		// earlier entry, which leaves one copy per key.
		for ( Option opt : discover.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		// Text
		TextCommand text = new TextCommand();
		for ( Option opt : text.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		// Chunk
		ChunkCommand chunk = new ChunkCommand();
		for ( Option opt : chunk.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		// Vocab
		VocabCommand vocab = new VocabCommand();
		for ( Option opt : vocab.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		// Embed
		EmbedCommand embed = new EmbedCommand();
		for ( Option opt : embed.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		// Import
		ImportCommand impt = new ImportCommand();
		for ( Option opt : impt.createOptions().getOptions() ) {
			options.addOption( opt );
		}
		
		options.addOption( null, "no-summarize", false, "Skip LLM summarization of extracted texts" );
		return options;
	}

	@Override
	public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd ) throws ParseException {
		if ( handleHelp( cmd, createOptions() ) ) {
			return 0;
		}

		handleHeliosDeveloperConfig( cmd, args, config );

		SiteConfig siteConfig = loadSiteConfig( cmd, config );
		if ( siteConfig == null ) {
			log.error( "" );
			printUsageLine();
			log.error( "Use 'helios ingest -h' for help" );
			return 2;
		}

		return perform( cmd, config, siteConfig );
	}

	public int perform( CommandLine cmd, HeliosDeveloperConfig config, SiteConfig siteConfig  )
			throws ParseException {

		boolean denseOnly = cmd.hasOption( "dense-only" );
		// "b" matches -b/--batch-size from the import options, and the default is 100.
		int batchSize = Integer.parseInt( cmd.getOptionValue( "b", "100" ) );
		// "p" is the short key of the -p/--pretty option merged in from the embed options; its
		// presence is passed to ingest as the progress flag.
		boolean progress = cmd.hasOption( "p" );
		// Enable summarization unless --no-summarize is passed OR if the site config
		// does not allow it
		boolean summarize = !cmd.hasOption( "no-summarize" ) && siteConfig.isCreateSummaries();
		// --language, --max-vocab, --bm25-k1 and --bm25-b reach the vocab and embed stages through
		// the config.
		if ( cmd.hasOption( "language" ) ) {
			// These setters change the config object the caller passed in. They must run before
			// Ingestion.ingest, which receives that same object. Absent flags leave the configured
			// values in place.
			config.setLanguage( cmd.getOptionValue( "language" ) );
		}
		if ( cmd.hasOption( "max-vocab" ) ) {
			// A non-integer --max-vocab, like a non-numeric --bm25-k1 or --bm25-b below, throws
			// NumberFormatException before any stage runs.
			config.setMaxVocabularySize( Integer.parseInt( cmd.getOptionValue( "max-vocab" ) ) );
		}
		if ( cmd.hasOption( "bm25-k1" ) ) {
			config.setBm25K1( Double.parseDouble( cmd.getOptionValue( "bm25-k1" ) ) );
		}
		if ( cmd.hasOption( "bm25-b" ) ) {
			config.setBm25B( Double.parseDouble( cmd.getOptionValue( "bm25-b" ) ) );
		}

		// Runs every stage in one call, and the two trailing arguments are always null from the
		// command line.
		IngestionStatus status = Ingestion.ingest(
			config, siteConfig, verbose, denseOnly, batchSize, progress, summarize, null, null
				);
			
		log.info("");
		log.info(status.toString());
		// The exit code is taken from the status object rather than fixed here, so success or
		// failure depends on what ingest reports.
		return status.getStatusCode();

	}

	@Override
	protected void printUsageLine() {
		log.error( "Usage: helios ingest <site-file>" );
	}

	@Override
	protected void printHelp( Options options ) {
		HelpFormatter formatter = new HelpFormatter();
		log.info( "helios ingest - Run full pipeline");
		log.info( "" );
		formatter.printHelp( "helios ingest [options] <site-file>", options );
		log.info( "" );
		log.info( "Run the full pipeline: discover -> text extraction -> summarize -> chunking -> vocab -> embedding -> import" );
		log.info( "Creates hybrid search indexes (dense + sparse vectors) by default" );
		log.info( "" );
		log.info( "Required:" );
		log.info( "  <site-file>       Site configuration file" );
		log.info( "" );
		log.info( "Optional:" );
		log.info( "  -v, --verbose     Show detailed output" );
		log.info( "  --no-summarize    Skip LLM summarization (faster, no overview chunks)" );
		log.info( "" );
		log.info( "Sparse Vector Options:" );
		log.info( "  --max-vocab       Maximum vocabulary size (default: 100000)" );
		log.info( "  --language        Language for stopwords: en, de, none (default: en)" );
		log.info( "" );
		log.info( "Data is stored in site-specific directories:" );
		log.info( "  tempDir/<site-name>/  - temporary files (texts, chunks, embeddings)" );
		log.info( "  dataDir/<site-name>/  - persistent files (vocab.json, vector db)" );
		log.info( "" );
		log.info( "Examples:" );
		log.info( "  helios ingest manual_de.site" );
		log.info( "  helios ingest docs.site -v --language de" );
	}

}
