/*
 * All chunk objects are read from the input file into memory first. The BM25 service is built only
 * if dataDir holds a vocab.json, and the Ollama embedding service is built from the configured
 * embedding server. Each chunk's "text" field then gets its dense vector and, when BM25 is
 * available, a sparse vector in Qdrant format. The enriched object is written out straight away,
 * one JSON value per chunk. readChunks is shared with Importing, so it must accept both the
 * compact and the pretty-printed form of this output.
 */
package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyStats;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use case for embedding chunks: each chunk gets its dense vector ("embedding") from the embedding
 * server and, when the site has a vocab.json, its BM25 sparse vector ("sparseVector"). The result
 * goes to chunks-embedded.jsonl in the temp dir, the file Importing reads.
 */
public class Embedding {

	private static final Logger log = LogManager.getLogger( Embedding.class );

	/**
	 * @return 0 on success, 2 on error
	 */
	public static int embed(
			HeliosDeveloperConfig config,
			String tempDir,
			String dataDir,
			String inputPath,
			String language,
			double bm25K1,
			double bm25B,
			boolean verbose,
			boolean pretty,
			ProgressTracker tracker ) {

		log.info( "==============================================" );
		log.info( "embed - Add embeddings to chunks" );
		log.info( "==============================================" );

		// inputPath is independent of tempDir, so any chunk file can be embedded.
		File inputFile = new File( inputPath );
		if ( !inputFile.exists() ) {
			log.error( "Input file does not exist: " + inputFile );
			return 2;
		}
		File outputFile = new File( tempDir, "chunks-embedded.jsonl" );
		// The vocabulary is looked up in dataDir, the directory Ingestion also hands to
		// VocabularyBuilding, not in tempDir.
		File vocabFile = new File( dataDir, "vocab.json" );

		try {
			List<JsonObject> chunks = readChunks( inputFile );

			BM25Service bm25 = null;
			// A missing vocabulary is not an error; the output then carries dense vectors only.
			if ( vocabFile.exists() ) {
				bm25 = new BM25Service( VocabularyStats.load( vocabFile.getPath() ), bm25K1, bm25B,
						StopwordLoader.getStopwords( language ) );
			}
			EmbeddingService embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
			log.info( "Model: " + config.getEmbeddingServer().getModel() + " at " + config.getEmbeddingServer().getUrl() );
			log.info( bm25 != null ? "Sparse vectors: BM25 from " + vocabFile + " (language " + language + ")"
					: "Sparse vectors: none (no " + vocabFile + ")" );

			if ( tracker != null ) {
				tracker.start( chunks.size() );
			}
			Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
			int count = 0;
			// The output file is created or truncated. It is closed even when an exception
			// interrupts the loop, leaving the chunks written so far.
			try ( BufferedWriter writer = Files.newBufferedWriter( outputFile.toPath(), StandardCharsets.UTF_8 ) ) {
				for ( JsonObject chunk : chunks ) {
					// The same text feeds both the dense and the sparse vector, and the chunk
					// object is extended in place.
					String text = chunk.get( "text" ).getAsString();
					chunk.add( "embedding", gson.toJsonTree( embeddingService.embed( text ) ) );
					if ( bm25 != null ) {
						chunk.add( "sparseVector", gson.toJsonTree( bm25.generateSparseVector( text ).toQdrantFormat() ) );
					}
					writer.write( gson.toJson( chunk ) );
					writer.newLine();
					count++;
					// With 250 chunks and verbose set, progress is logged at 100 and 200.
					if ( verbose && count % 100 == 0 ) {
						log.info( "Embedded " + count + "/" + chunks.size() + " chunks..." );
					}
					if ( tracker != null ) {
						tracker.step( "Embedding chunk " + count + "/" + chunks.size() );
					}
				}
			}

			log.info( "Embedded " + count + " chunks" + ( bm25 != null ? " (dense + sparse)" : " (dense)" ) );
			log.info( "Saved to: " + outputFile );
			if ( tracker != null ) {
				tracker.complete();
			}
			return 0;
		} catch ( StopProgressException e ) {
			// Ingestion catches this RuntimeException and records the embed stage as failed.
			throw new RuntimeException( "Embedding was stopped by user.", e );
		} catch ( IOException | JsonParseException | IllegalStateException e ) {
			log.error( "embedding: " + e.getMessage() );
			if ( tracker != null ) {
				tracker.complete();
			}
			return 2;
		}
	}

	/**
	 * Reads the JSON objects of a chunk file, whether one a line or pretty printed (-p).
	 */
	static List<JsonObject> readChunks( File file ) throws IOException {
		List<JsonObject> chunks = new ArrayList<>();
		try ( Reader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
			// JsonStreamParser reads consecutive JSON values regardless of line breaks. An empty
			// file gives an empty list, and malformed JSON throws JsonParseException.
			new JsonStreamParser( reader ).forEachRemaining( chunk -> chunks.add( chunk.getAsJsonObject() ) );
		}
		return chunks;
	}
}
