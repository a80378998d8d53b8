/*
 * Runs the import stage for one site from the command line. It locates the embedded chunks file in
 * the site temp directory, derives the collection name from both configs, and reads the batch size
 * and the dense-only flag. It then delegates to Importing.perform, whose int result becomes the
 * process exit code; the exit code is 2 when no site config could be loaded.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Importing;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportCommand extends BaseCommand {

	private static final Logger log = LogManager.getLogger( ImportCommand.class );

	@Override
	public Options createOptions() {
		Options options = super.createOptions();
		options.addOption( null, "embeddings", true, "File with chunks and embeddings (default: chunks-embedded.jsonl)" );
		options.addOption( "b", "batch-size", true, "Batch size for imports (default: 100)" );
		options.addOption( "o", "dense-only", false, "Import dense vectors only (disable hybrid search)" );
		return options;
	}

	@Override
	public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd ) throws ParseException {
		if ( handleHelp( cmd, createOptions() ) ) {
			return 0;
		}

		// Applied before config is read for the collection name and the directories below, so
		// those lookups see its effect.
		handleHeliosDeveloperConfig( cmd, args, config );

		SiteConfig siteConfig = loadSiteConfig( cmd, config );
		if ( siteConfig == null ) {
			log.error( "" );
			printUsageLine();
			log.error( "Use 'helios import -h' for help" );
			return 2;
		}

		String embeddings = "chunks-embedded.jsonl";
		if ( cmd.hasOption( "embeddings" ) ) {
			embeddings = cmd.getOptionValue( "embeddings" );
		}
		String siteName = siteConfig.getName();
		// The developer config is asked for the collection name with the site config passed in, so
		// the name is resolved per site.
		String collectionName = config.getCollectionName( siteConfig );
		String tempDir = getSiteTempDir( cmd, config, siteName );
		String dataDir = getSiteDataDir( cmd, config, siteName );

		// The file is not checked for existence here. A relative --embeddings value such as
		// out/e.jsonl resolves to tempDir/out/e.jsonl.
		File inputFile = new File( tempDir + "/" + embeddings );
		// "b" is the short name of --batch-size, so -b 50 and --batch-size 50 both give 50.
		// Without either flag the batch size is 100, and a non-integer value throws
		// NumberFormatException.
		int batchSize = Integer.parseInt( cmd.getOptionValue( "b", "100" ) );
		boolean denseOnly = cmd.hasOption( "dense-only" );

		return perform( config, dataDir, inputFile, collectionName, batchSize, denseOnly, verbose );
	}

	public int perform(
			HeliosDeveloperConfig config,
			String dataDir,
			File inputFile,
			String collectionName,
			int batchSize,
			boolean denseOnly,
			boolean verbose ) {

		// Passes null as the final argument and returns the result of Importing.perform as the
		// exit code.
		return Importing.perform(
			config, dataDir, inputFile, collectionName, batchSize, denseOnly, verbose, null
		);
	}

	@Override
	protected void printUsageLine() {
		log.error( "Usage: helios import <site-file>" );
	}

	@Override
	protected void printHelp( Options options ) {
		HelpFormatter formatter = new HelpFormatter();
		log.info( "helios import - Import embeddings to vector database" );
		log.info( "Supports JVector (embedded, default) and Qdrant" );
		log.info( "Auto-detects and uses hybrid search by default when sparse vectors are present" );
		log.info( "" );
		formatter.printHelp( "helios import [options] <site-file>", options );
		log.info( "" );
		log.info( "Required:" );
		log.info( "  <site-file>       Site configuration file" );
		log.info( "" );
		log.info( "Optional:" );
		log.info( "  -b, --batch-size  Batch size (default: 100)" );
		log.info( "  --dense-only      Import dense vectors only (disable hybrid search)" );
		log.info( "  -v, --verbose     Show progress" );
		log.info( "" );
		log.info( "HeliosDeveloperConfig overrides:" );
		log.info( "  --config.vectorDatabase=<type>  (qdrant or jvector)" );
		log.info( "  --config.qdrantUrl=<url>" );
		log.info( "" );
		log.info( "Examples:" );
		log.info( "  helios import manual_de.site" );
		log.info( "  helios import docs.site -b 50 -v" );
	}

}
