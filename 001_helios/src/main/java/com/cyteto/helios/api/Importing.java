package com.cyteto.helios.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use case for importing embedded chunks (the lines Embedding writes: a chunk plus "embedding"
 * and, for hybrid search, "sparseVector") into the vector database.
 */
public class Importing {

	private static final Logger log = LogManager.getLogger( Importing.class );

	/** The source fields that the search side reads at the top level of a payload. */
	private static final String[] TOP_LEVEL_FIELDS = { "documentName", "chapterTitle", "lineNumber" };

	/**
	 * Creates or replaces the collection and upserts every chunk in batches. The collection is
	 * hybrid when the chunks carry sparse vectors and denseOnly is not set.
	 *
	 * @return 0 on success, 2 on error
	 */
	public static int perform(
			HeliosDeveloperConfig config,
			String dataDir,
			File inputFile,
			String collectionName,
			int batchSize,
			boolean denseOnly,
			boolean verbose,
			ProgressTracker tracker ) {

		log.info( "==============================================" );
		log.info( "import - Import embeddings to vector database" );
		log.info( "==============================================" );

		if ( !inputFile.exists() ) {
			log.error( "Input file does not exist: " + inputFile );
			return 2;
		}

		VectorDatabase db = null;
		try {
			List<JsonObject> chunks = Embedding.readChunks( inputFile );
			if ( chunks.isEmpty() ) {
				log.error( "No chunks in " + inputFile );
				return 2;
			}
			JsonObject first = chunks.get( 0 );
			int vectorSize = first.getAsJsonArray( "embedding" ).size();
			boolean hybrid = !denseOnly && first.has( "sparseVector" );

			db = VectorDatabaseFactory.create( config, dataDir );
			db.createCollection( collectionName, vectorSize, hybrid );
			log.info( "Collection: " + collectionName + " (" + config.getVectorDatabase() + ", "
					+ ( hybrid ? "hybrid" : "dense only" ) + ", vector size " + vectorSize + ")" );

			if ( tracker != null ) {
				tracker.start( chunks.size() );
			}
			List<JsonObject> batch = new ArrayList<>();
			int imported = 0;
			for ( JsonObject chunk : chunks ) {
				batch.add( toPoint( chunk, hybrid ) );
				if ( batch.size() >= batchSize || imported + batch.size() == chunks.size() ) {
					db.upsert( collectionName, batch );
					imported += batch.size();
					batch = new ArrayList<>();
					if ( verbose ) {
						log.info( "Imported " + imported + "/" + chunks.size() );
					}
					if ( tracker != null ) {
						tracker.step( "Imported " + imported + "/" + chunks.size() );
					}
				}
			}
			db.close();
			db = null;
			log.info( "Imported " + imported + " chunks into " + collectionName );
			if ( tracker != null ) {
				tracker.complete();
			}
			return 0;
		} catch ( StopProgressException e ) {
			throw new RuntimeException( "Import was stopped by user.", e );
		} catch ( IOException | JsonParseException | IllegalStateException e ) {
			log.error( "importing: " + e.getMessage() );
			return 2;
		} finally {
			if ( db != null ) {
				try {
					db.close();
				} catch ( IOException e ) {
					log.warn( "Could not close vector database: " + e.getMessage() );
				}
			}
		}
	}

	/**
	 * The payload is the chunk without its vectors, plus the source's documentName, chapterTitle
	 * and lineNumber at its top level.
	 */
	private static JsonObject toPoint( JsonObject chunk, boolean hybrid ) {
		JsonObject point = new JsonObject();
		point.add( "id", chunk.get( "id" ) );
		point.add( "vector", chunk.remove( "embedding" ) );
		JsonObject sparse = (JsonObject) chunk.remove( "sparseVector" );
		if ( hybrid && sparse != null ) {
			point.add( "sparse", sparse );
		}
		JsonObject source = chunk.getAsJsonObject( "source" );
		for ( String field : TOP_LEVEL_FIELDS ) {
			if ( source != null && source.has( field ) ) {
				chunk.add( field, source.get( field ) );
			}
		}
		point.add( "payload", chunk );
		return point;
	}
}
