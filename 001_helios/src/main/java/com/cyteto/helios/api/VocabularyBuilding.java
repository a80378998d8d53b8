package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyBuilder;
import com.cyteto.helios.embedding.VocabularyStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use case for vocabulary building
 *
 */
public class VocabularyBuilding {

	private static final Logger log = LogManager.getLogger( VocabularyBuilding.class );

	/**
	 * Builds vocabulary from chunked documents
	 *
	 * @param dataDir     Data directory
	 * @param inputFile   Chunked documents input file
	 * @param maxVocab    Maximum vocabulary size
	 * @param language    Stopword language
	 * @param verbose     Whether to output detailed statistics
	 * @param pretty      Whether to format JSON with indentation
	 * @param tracker     Progress tracker for GUI updates (can be null)
	 * @return 0 on success, 2 on error
	 */
	public static int build(
			String dataDir,
			File inputFile,
			int maxVocab,
			String language,
			boolean verbose,
			boolean pretty,
			ProgressTracker tracker) {

		log.info( "==============================================" );
		log.info( "vocab - Create vocabulary and IDF statistics" );
		log.info( "==============================================" );

		// Build output file path
		String outputPath = dataDir + "/vocab.json";

		try {
			// Validate input file
			if( !inputFile.exists() ) {
				log.error( "Input file does not exist: " + inputFile );
				// Returns before tracker.start(), so the tracker is never started or completed on
				// this path.
				return 2;
			}

			if( verbose ) {
				log.info( "\nBuilding vocabulary from: " + inputFile.getName() );
				log.info( "Language: " + language );
				log.info( "Maximum vocabulary size: " + maxVocab );
			}

			// Count lines for progress tracking
			int totalLines = countLines( inputFile );

			// Start progress tracking
			if( tracker != null ) {
				// The total is the non-blank line count, including lines that have no "text"
				// field.
				tracker.start( totalLines );
			}

			// Build vocabulary
			VocabularyBuilder builder = new VocabularyBuilder(
				maxVocab,
				StopwordLoader.getStopwords( language )
			);

			// Read and process chunks
			Gson gson = new Gson();
			int chunkCount = 0;

			// Files.newBufferedReader decodes as UTF-8, the same charset countLines uses.
			// Malformed bytes raise an IOException, which ends in return 2.
			try( BufferedReader reader = Files.newBufferedReader( Paths.get( inputFile.getAbsolutePath() ) ) ) {
				String line;
				while( ( line = reader.readLine() ) != null ) {
					if( line.trim().isEmpty() ) {
						continue;
					}

					JsonObject chunk = gson.fromJson( line, JsonObject.class );

					// Lines without a "text" field are skipped and are not counted as chunks.
					if( chunk.has( "text" ) ) {
						String text = chunk.get( "text" ).getAsString();
						builder.processDocument( text );

						chunkCount++;

						if( verbose && ( chunkCount % 100 ) == 0 ) {
							log.info( "Processed " + chunkCount + " chunks..." );
						}

						// Update progress
						if( tracker != null && ( chunkCount % 100 ) == 0 ) {
							// Progress is reported only on every 100th chunk, so up to 99 trailing
							// chunks produce no step before complete().
							tracker.step( "Processing chunk " + chunkCount + "/" + totalLines );
						}
					}
				}
			}

			// Build final statistics
			VocabularyStats stats = builder.build();

			// Save to file
			File outputFile = new File( outputPath );
			File parentDir = outputFile.getParentFile();
			if( parentDir != null ) {
				// Creates dataDir if it is missing. The mkdirs() result is not checked.
				parentDir.mkdirs();
			}

			stats.save( outputPath, pretty );

			if( verbose ) {
				log.info( "\nVocabulary Statistics:" );
				log.info( "  Total documents: " + stats.getTotalDocuments() );
				log.info( "  Average doc length: " + String.format( "%.2f", stats.getAvgDocLength() ) + " tokens" );
				log.info( "  Vocabulary size: " + stats.getVocabularySize() );
			}

			log.info( "Saved to: " + outputPath );

			// Mark progress as complete
			if( tracker != null ) {
				tracker.complete();
			}

			return 0;

		} catch( StopProgressException e ) {
			// A user stop is rethrown unchecked instead of returning 2, and complete() is not
			// called on this path.
			throw new RuntimeException( "Vocabulary building was stopped by user.", e );
		} catch( IOException e ) {
			log.error( "building vocabulary: " + e.getMessage() );
			// The tracker is completed on I/O failure so that progress display ends.
			if( tracker != null ) {
				tracker.complete();
			}
			return 2;
		}
	}

	/**
	 * Counts non-blank lines, using the same rule the main loop uses to skip lines. If reading
	 * fails, it logs and returns the count so far, possibly 0, and does not abort the build.
	 */
	private static int countLines( File file ) {
		int count = 0;
		try( BufferedReader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
			String line;
			while( ( line = reader.readLine() ) != null ) {
				if( !line.trim().isEmpty() ) {
					count++;
				}
			}
		} catch( IOException e ) {
			log.warn( "Could not count lines in " + file + ": " + e.getMessage() );
		}
		return count;
	}

}
