/*
 * Lists the .txt files under tempDir/texts, sorts them and loads the file-to-URL mapping. Each
 * file is then read with TextFileExtractor and split by ParagraphChunker. Every chunk of a file is
 * stamped with that file's sourceUrl and collected in memory, and only after the loop are all
 * chunks written at once. The tracker gets one step per file whether it succeeded or not.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.chunker.Chunk;
import com.cyteto.helios.chunker.Chunker;
import com.cyteto.helios.chunker.ParagraphChunker;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.ExtractionException;
import com.cyteto.helios.extractor.TextFileExtractor;
import com.cyteto.helios.writer.JsonLinesWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use case for chunking: every texts/*.txt of the temp dir (summaries included) is split into
 * paragraphs and chunked; all chunks go to chunks.jsonl, each with the sourceUrl that
 * texts/sources-mapping.properties gives its file.
 */
public class Chunking {

	private static final Logger log = LogManager.getLogger( Chunking.class );

	/**
	 * @return 0 when all texts were chunked, 1 when some failed, 2 when all failed or there were none
	 */
	public static int chunk( HeliosDeveloperConfig config, String tempDir, boolean verbose, boolean pretty,
			ProgressTracker tracker ) {

		log.info( "==============================================" );
		log.info( "chunk - Split texts into chunks" );
		log.info( "==============================================" );

		File textsDir = new File( tempDir, "texts" );
		// listFiles yields null when the directory is missing or unreadable. The name filter is
		// case sensitive, so a file ending in ".TXT" is skipped.
		File[] files = textsDir.listFiles( ( dir, name ) -> name.endsWith( ".txt" ) );
		if ( files == null || files.length == 0 ) {
			log.error( "No text files in " + textsDir );
			return 2;
		}
		// Sorting by path fixes the chunk order in chunks.jsonl from run to run.
		Arrays.sort( files );
		Map<String, String> sourceMapping =
				Summarization.loadSourceMapping( new File( textsDir, "sources-mapping.properties" ) );

		TextFileExtractor extractor = new TextFileExtractor( config );
		Chunker chunker = new ParagraphChunker();
		List<Chunk> chunks = new ArrayList<>();
		int failures = 0;
		if ( tracker != null ) {
			tracker.start( files.length );
		}
		try {
			for ( File file : files ) {
				try {
					List<Chunk> documentChunks = chunker.chunk( extractor.extract( file ), config );
					for ( Chunk chunk : documentChunks ) {
						// A file with no entry in the mapping gets a null sourceUrl.
						chunk.getSource().setSourceUrl( sourceMapping.get( file.getName() ) );
					}
					chunks.addAll( documentChunks );
					if ( verbose ) {
						log.info( file.getName() + ": " + documentChunks.size() + " chunks" );
					}
				} catch ( ExtractionException e ) {
					log.error( "chunking " + file.getName() + ": " + e.getMessage() );
					// A failed file is counted and skipped, and the loop goes on with the next
					// file.
					failures++;
				}
				if ( tracker != null ) {
					tracker.step( "Chunked " + file.getName() );
				}
			}

			File outputFile = new File( tempDir, "chunks.jsonl" );
			// The file is written even when some texts failed. When all of them failed, an empty
			// chunks.jsonl is written and the method returns 2.
			new JsonLinesWriter( pretty ).write( chunks, outputFile );
			log.info( "Chunked " + ( files.length - failures ) + " of " + files.length + " texts into "
					+ chunks.size() + " chunks" );
			log.info( "Saved to: " + outputFile );
		} catch ( StopProgressException e ) {
			// Ingestion catches this RuntimeException and records the stage as failed.
			throw new RuntimeException( "Chunking was stopped by user.", e );
		} catch ( IOException e ) {
			log.error( "writing chunks: " + e.getMessage() );
			return 2;
		} finally {
			if ( tracker != null ) {
				tracker.complete();
			}
		}
		// With 5 texts: 0 failures gives 0, 2 failures give 1, and 5 failures give 2.
		return failures == 0 ? 0 : failures < files.length ? 1 : 2;
	}
}
