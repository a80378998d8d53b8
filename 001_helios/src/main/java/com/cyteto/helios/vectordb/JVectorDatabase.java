/*
 * Keeps vector collections in folders on disk and answers dense, sparse and fused searches over
 * them. A collection is loaded lazily by open into an in-memory Collection whose points list,
 * vectors list and ordinals map share one numbering, and after a save that numbering is also the
 * node numbering of the graph index. upsert changes only memory and marks the collection dirty;
 * save, which search and close run first, rewrites the payload lines and rebuilds the index.
 * sparseSearch and getChunksBySequence scan the in-memory points and need no index, while
 * hybridSearch runs the dense and the sparse search and fuses their rankings.
 */
package com.cyteto.helios.vectordb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jbellis.jvector.disk.ReaderSupplier;
import io.github.jbellis.jvector.disk.ReaderSupplierFactory;
import io.github.jbellis.jvector.graph.GraphIndexBuilder;
import io.github.jbellis.jvector.graph.GraphSearcher;
import io.github.jbellis.jvector.graph.ListRandomAccessVectorValues;
import io.github.jbellis.jvector.graph.SearchResult;
import io.github.jbellis.jvector.graph.disk.OnDiskGraphIndex;
import io.github.jbellis.jvector.util.Bits;
import io.github.jbellis.jvector.vector.VectorSimilarityFunction;
import io.github.jbellis.jvector.vector.VectorizationProvider;
import io.github.jbellis.jvector.vector.types.VectorFloat;
import io.github.jbellis.jvector.vector.types.VectorTypeSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Embedded vector store on the jvector library. A collection is the folder
 * {@code <baseDir>/<collection>/} holding metadata.json ({"vectorSize", "hybrid"}), payloads.jsonl
 * (one line per vector: {"id", "payload", "sparse"}) and index.jvector (the graph with the dense
 * vectors, cosine similarity). Upserts are kept in memory and written by the next search or by
 * close().
 */
public class JVectorDatabase implements VectorDatabase {

	/** Reciprocal-rank-fusion constant of hybridSearch. */
	private static final int RRF_K = 60;
	/** Candidates the graph search visits at least, however few results are asked for. */
	private static final int SEARCH_BEAM = 100;
	/**
	 * Cosine is used both to build the graph in save and to score queries in search, so the two
	 * uses must stay the same.
	 */
	private static final VectorSimilarityFunction SIMILARITY = VectorSimilarityFunction.COSINE;
	// jvector reports its fallback to the scalar code on Java 17 through java.util.logging and its
	// set-up through slf4j (routed to log4j): only errors of it are shown.
	private static final java.util.logging.Logger JVECTOR_LOG = java.util.logging.Logger.getLogger( "io.github.jbellis.jvector" );

	static {
		// The level is set on the logger held in JVECTOR_LOG; the static reference keeps that
		// logger reachable, so java.util.logging cannot drop it and lose the level.
		JVECTOR_LOG.setLevel( Level.SEVERE );
		// This covers the messages that jvector sends through slf4j, which reach log4j under the
		// same logger name.
		Configurator.setLevel( "io.github.jbellis.jvector", org.apache.logging.log4j.Level.ERROR );
	}

	/**
	 * VECTORS is initialised after the static block, so the provider lookup here, where jvector
	 * chooses its vector code, already runs with the lowered log levels.
	 */
	private static final VectorTypeSupport VECTORS = VectorizationProvider.getInstance().getVectorTypeSupport();

	private final Gson gson = new Gson();
	private final File baseDir;
	/**
	 * Holds the open collections by name. An entry is added by createCollection or on first open,
	 * and it is removed by createCollection or close.
	 */
	private final Map<String, Collection> collections = new HashMap<>();

	/**
	 * Holds the in-memory state of one collection. The point at index i has its id mapped to i in
	 * ordinals and its dense vector at vectors[i].
	 */
	private static class Collection {
		File dir;
		int vectorSize;
		List<JsonObject> points = new ArrayList<>();
		Map<String, Integer> ordinals = new HashMap<>();
		List<VectorFloat<?>> vectors; // loaded only when an upsert needs them
		/**
		 * True while memory holds changes that payloads.jsonl and index.jvector lack.
		 */
		boolean dirty;
		/**
		 * reader and index are set together by openIndex and cleared together by closeIndex; both
		 * are null while no index file is open.
		 */
		ReaderSupplier reader;
		OnDiskGraphIndex index;
	}

	public JVectorDatabase( File baseDir ) {
		this.baseDir = baseDir;
	}

	@Override
	public void createCollection( String collection, int vectorSize, boolean hybrid ) throws IOException {
		// Any open index of the old collection is closed before its folder is deleted, so no
		// reader still holds index.jvector.
		closeIndex( collections.remove( collection ) );
		File dir = new File( baseDir, collection );
		FileUtils.deleteDirectory( dir );
		Files.createDirectories( dir.toPath() );
		JsonObject metadata = new JsonObject();
		metadata.addProperty( "vectorSize", vectorSize );
		metadata.addProperty( "hybrid", hybrid );
		Files.writeString( new File( dir, "metadata.json" ).toPath(), gson.toJson( metadata ) );

		Collection c = new Collection();
		c.dir = dir;
		c.vectorSize = vectorSize;
		// An empty, non-null list tells upsert that there is nothing to load from an index.
		c.vectors = new ArrayList<>();
		// Marked dirty so that the next search or close writes an empty payloads.jsonl.
		c.dirty = true;
		collections.put( collection, c );
	}

	@Override
	public void upsert( String collection, List<JsonObject> points ) throws IOException {
		Collection c = open( collection );
		// For a collection opened from disk, the dense vectors exist only in the index. They are
		// copied into memory before the first change because save closes the index and rebuilds it
		// from this list.
		if ( c.vectors == null ) {
			c.vectors = new ArrayList<>();
			if ( c.index != null ) {
				try ( OnDiskGraphIndex.View view = c.index.getView() ) {
					for ( int i = 0; i < c.points.size(); i++ ) {
						// copy() gives the list its own vector, which stays usable after the view
						// closes at the end of the try.
						c.vectors.add( view.getVector( i ).copy() );
					}
				}
			}
		}
		for ( JsonObject point : points ) {
			JsonArray dense = point.getAsJsonArray( "vector" );
			// A point whose dimension differs stops the call with an IOException; points earlier
			// in the list are already applied to memory.
			if ( dense.size() != c.vectorSize ) {
				throw new IOException( "Vector of point " + point.get( "id" ).getAsString() + " has " + dense.size()
						+ " dimensions, the collection " + c.vectorSize );
			}
			float[] vector = new float[ dense.size() ];
			for ( int i = 0; i < vector.length; i++ ) {
				vector[ i ] = dense.get( i ).getAsFloat();
			}
			// Only id, payload and sparse are kept per line; the dense vector goes to vectors
			// instead.
			JsonObject line = new JsonObject();
			line.add( "id", point.get( "id" ) );
			line.add( "payload", point.get( "payload" ) );
			if ( point.has( "sparse" ) ) {
				line.add( "sparse", point.get( "sparse" ) );
			}
			// Ids are compared as strings. A new id is appended at the next position, so with 3
			// points it gets ordinal 3. A known id has its payload and vector replaced in place
			// and keeps its ordinal.
			Integer ordinal = c.ordinals.get( line.get( "id" ).getAsString() );
			if ( ordinal == null ) {
				c.ordinals.put( line.get( "id" ).getAsString(), c.points.size() );
				c.points.add( line );
				c.vectors.add( VECTORS.createFloatVector( vector ) );
			} else {
				c.points.set( ordinal, line );
				c.vectors.set( ordinal, VECTORS.createFloatVector( vector ) );
			}
		}
		c.dirty = true;
	}

	@Override
	public JsonArray search( String collection, double[] vector, int limit, boolean verbose ) throws IOException {
		Collection c = open( collection );
		// Pending upserts are written and the index is rebuilt first, so the search sees them.
		save( c );
		JsonArray results = new JsonArray();
		// An empty collection has no index to search. This also covers a new collection whose save
		// wrote no index file.
		if ( c.points.isEmpty() ) {
			return results;
		}
		if ( vector.length != c.vectorSize ) {
			throw new IOException( "Query vector has " + vector.length + " dimensions, the collection " + c.vectorSize );
		}
		float[] query = new float[ vector.length ];
		for ( int i = 0; i < query.length; i++ ) {
			query[ i ] = (float) vector[ i ];
		}
		try ( OnDiskGraphIndex.View view = c.index.getView() ) {
			// The graph search is approximate: a wider beam than the limit keeps it from missing close
			// points, most of all in small graphs; the best `limit` of the beam are returned.
			SearchResult found = GraphSearcher.search( VECTORS.createFloatVector( query ), Math.max( limit, SEARCH_BEAM ),
					view, SIMILARITY, c.index, Bits.ALL );
			// Nodes come best first and the loop keeps the first limit of them: limit 5 asks the
			// graph for 100 and returns 5. node.node is the ordinal, so it indexes points
			// directly.
			for ( SearchResult.NodeScore node : found.getNodes() ) {
				if ( results.size() == limit ) {
					break;
				}
				results.add( result( c.points.get( node.node ), node.score ) );
			}
		}
		return results;
	}

	@Override
	public JsonArray sparseSearch( String collection, JsonObject sparse, int limit ) throws IOException {
		Collection c = open( collection );
		// Maps each query index to its weight; a repeated index keeps its last weight.
		Map<Integer, Float> query = new HashMap<>();
		JsonArray indices = sparse.getAsJsonArray( "indices" );
		JsonArray values = sparse.getAsJsonArray( "values" );
		for ( int i = 0; i < indices.size(); i++ ) {
			query.put( indices.get( i ).getAsInt(), values.get( i ).getAsFloat() );
		}
		List<JsonObject> scored = new ArrayList<>();
		// Each point is scored by the dot product of its sparse vector with the query: query {3:
		// 0.5, 7: 2} and point {7: 1.5, 9: 4} give 2 × 1.5 = 3.0. Points without a sparse entry
		// are skipped.
		for ( JsonObject point : c.points ) {
			if ( !point.has( "sparse" ) ) {
				continue;
			}
			JsonObject doc = point.getAsJsonObject( "sparse" );
			JsonArray docIndices = doc.getAsJsonArray( "indices" );
			JsonArray docValues = doc.getAsJsonArray( "values" );
			double score = 0;
			for ( int i = 0; i < docIndices.size(); i++ ) {
				score += query.getOrDefault( docIndices.get( i ).getAsInt(), 0f ) * docValues.get( i ).getAsDouble();
			}
			// Only positive scores are kept, so points that share no index with the query are left
			// out.
			if ( score > 0 ) {
				scored.add( result( point, score ) );
			}
		}
		// List.sort is stable, so equal scores keep the order of the points.
		scored.sort( Comparator.comparingDouble( ( JsonObject r ) -> r.get( "score" ).getAsDouble() ).reversed() );
		JsonArray results = new JsonArray();
		scored.stream().limit( limit ).forEach( results::add );
		return results;
	}

	/**
	 * Fuses the dense and the sparse ranking by reciprocal rank: each list adds 1 / (60 + rank).
	 */
	@Override
	public JsonArray hybridSearch( String collection, double[] vector, JsonObject sparse, int limit, boolean verbose )
			throws IOException {
		// Keyed by id in order of first appearance, with dense results seen before sparse ones.
		Map<String, JsonObject> fused = new LinkedHashMap<>();
		// Each search returns at most limit results, so a point beyond that rank in one list gets
		// nothing from that list.
		for ( JsonArray ranking : List.of( search( collection, vector, limit, verbose ), sparseSearch( collection, sparse, limit ) ) ) {
			for ( int rank = 0; rank < ranking.size(); rank++ ) {
				JsonObject r = ranking.get( rank ).getAsJsonObject();
				// result(r, 0) copies id and payload and starts the score at 0.
				JsonObject f = fused.computeIfAbsent( r.get( "id" ).getAsString(), id -> result( r, 0 ) );
				// Rank 0 adds 1/61, about 0.0164. A point first in the dense list and third in the
				// sparse list gets 1/61 + 1/63, about 0.0323, so it beats a point that is first in
				// only one list.
				f.addProperty( "score", f.get( "score" ).getAsDouble() + 1.0 / ( RRF_K + rank + 1 ) );
			}
		}
		JsonArray results = new JsonArray();
		// sorted() on this ordered stream is stable, so ties stay in first-seen order.
		fused.values().stream()
				.sorted( Comparator.comparingDouble( ( JsonObject r ) -> r.get( "score" ).getAsDouble() ).reversed() )
				.limit( limit ).forEach( results::add );
		return results;
	}

	@Override
	public JsonArray getChunksBySequence( String collection, String documentName, int minSeq, int maxSeq ) throws IOException {
		List<JsonObject> chunks = new ArrayList<>();
		for ( JsonObject point : open( collection ).points ) {
			// Points whose payload has no source object are skipped. A match needs the document
			// name and a sequence number.
			JsonObject source = point.getAsJsonObject( "payload" ).getAsJsonObject( "source" );
			if ( source != null && documentName.equals( source.get( "documentName" ).getAsString() )
					&& source.has( "sequenceNumber" ) ) {
				int seq = source.get( "sequenceNumber" ).getAsInt();
				// Both bounds are inclusive: minSeq 2 and maxSeq 4 keep 2, 3 and 4.
				if ( seq >= minSeq && seq <= maxSeq ) {
					// The score is 0 because the order here comes from the sequence number.
					chunks.add( result( point, 0 ) );
				}
			}
		}
		chunks.sort( Comparator.comparingInt( r -> r.getAsJsonObject( "payload" ).getAsJsonObject( "source" ).get( "sequenceNumber" ).getAsInt() ) );
		JsonArray results = new JsonArray();
		chunks.forEach( results::add );
		return results;
	}

	@Override
	public void close() throws IOException {
		// Each collection is saved before its index is closed, so pending upserts reach disk.
		for ( Collection c : collections.values() ) {
			save( c );
			closeIndex( c );
		}
		collections.clear();
	}

	/**
	 * Builds the result shape that all three searches share; the sparse vector of a point is not
	 * passed on.
	 */
	private JsonObject result( JsonObject point, double score ) {
		JsonObject result = new JsonObject();
		result.add( "id", point.get( "id" ) );
		result.addProperty( "score", score );
		result.add( "payload", point.get( "payload" ) );
		return result;
	}

	/** Loads a collection's metadata, payloads and index on first use. */
	private Collection open( String collection ) throws IOException {
		// A collection that is already loaded is returned as is, so its unsaved changes are kept.
		Collection c = collections.get( collection );
		if ( c != null ) {
			return c;
		}
		File dir = new File( baseDir, collection );
		File metadataFile = new File( dir, "metadata.json" );
		// metadata.json marks a collection; without it, the name is an error.
		if ( !metadataFile.exists() ) {
			throw new IOException( "Collection not found: " + dir.getPath() );
		}
		c = new Collection();
		c.dir = dir;
		// Only vectorSize is read back from the metadata.
		c.vectorSize = JsonParser.parseString( Files.readString( metadataFile.toPath() ) ).getAsJsonObject().get( "vectorSize" ).getAsInt();
		Path payloads = new File( dir, "payloads.jsonl" ).toPath();
		if ( Files.exists( payloads ) ) {
			for ( String line : Files.readAllLines( payloads, StandardCharsets.UTF_8 ) ) {
				JsonObject point = JsonParser.parseString( line ).getAsJsonObject();
				// A line's position in the file becomes its ordinal, matching the order in which
				// save wrote the points and built the graph.
				c.ordinals.put( point.get( "id" ).getAsString(), c.points.size() );
				c.points.add( point );
			}
		}
		// With no points there is no index file to open, and c.index stays null.
		if ( !c.points.isEmpty() ) {
			openIndex( c );
		}
		collections.put( collection, c );
		return c;
	}

	/**
	 * The reader stays open as long as the index, which is loaded from it; closeIndex closes both.
	 */
	private void openIndex( Collection c ) throws IOException {
		c.reader = ReaderSupplierFactory.open( new File( c.dir, "index.jvector" ).toPath() );
		c.index = OnDiskGraphIndex.load( c.reader );
	}

	/** Writes payloads.jsonl and rebuilds index.jvector when points were upserted since the last save. */
	private void save( Collection c ) throws IOException {
		if ( !c.dirty ) {
			return;
		}
		// The index is closed before index.jvector is deleted and written again.
		closeIndex( c );
		try ( BufferedWriter writer = Files.newBufferedWriter( new File( c.dir, "payloads.jsonl" ).toPath(), StandardCharsets.UTF_8 ) ) {
			// Writes one JSON object per line in points order, so each line's position on reload
			// is its ordinal again.
			for ( JsonElement point : c.points ) {
				writer.write( gson.toJson( point ) );
				writer.newLine();
			}
		}
		Path indexPath = new File( c.dir, "index.jvector" ).toPath();
		Files.deleteIfExists( indexPath );
		// With no vectors, no index file is written and index stays null; search then returns
		// early because points is empty too.
		if ( !c.vectors.isEmpty() ) {
			// The graph is built in the order of vectors, so node i is the point at ordinal i.
			ListRandomAccessVectorValues ravv = new ListRandomAccessVectorValues( c.vectors, c.vectorSize );
			try ( GraphIndexBuilder builder = GraphIndexBuilder.builder( ravv, SIMILARITY, 16 )
					.withBeamWidth( 100 ).withNeighborOverflow( 1.2f ).withAlpha( 1.2f ).build() ) {
				OnDiskGraphIndex.write( builder.build( ravv ), ravv, indexPath );
			}
			// Reopened so that the next search reads the new file.
			openIndex( c );
		}
		// Cleared only after both files are written. If writing throws, the collection stays dirty
		// and the next search or close tries again.
		c.dirty = false;
	}

	private void closeIndex( Collection c ) throws IOException {
		// A null collection is accepted because createCollection passes whatever the map held for
		// the name.
		if ( c != null && c.index != null ) {
			c.index.close();
			c.reader.close();
			c.index = null;
			c.reader = null;
		}
	}
}
