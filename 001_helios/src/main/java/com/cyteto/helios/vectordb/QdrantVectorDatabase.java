/*
 * Carries out every store operation as a JSON request to a Qdrant server's collection endpoints
 * and returns the JSON it answers. Each public method builds a request body, using nearest and
 * named as helpers, and sends it through send. send joins the base URL and collection path, checks
 * the status and unwraps the "result" member; query also asks for payloads on search bodies.
 * Between calls only the HTTP client and the base URL are kept.
 */
package com.cyteto.helios.vectordb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Vector store on a Qdrant server, over its REST API. A collection holds the named dense vector
 * "dense" (cosine distance) and, when hybrid, the named sparse vector "sparse". Searches use the
 * query API; hybrid search fuses the dense and the sparse ranking on the server (reciprocal rank
 * fusion).
 */
public class QdrantVectorDatabase implements VectorDatabase {

	/**
	 * Used only to report the result count of verbose queries.
	 */
	private static final Logger log = LogManager.getLogger( QdrantVectorDatabase.class );

	/**
	 * These vector names are used both when the collection is created and in the "using" of every
	 * query, so they must match.
	 */
	private static final String DENSE = "dense";
	private static final String SPARSE = "sparse";

	private final Gson gson = new Gson();
	private final HttpClient client = HttpClient.newHttpClient();
	private final String url;

	public QdrantVectorDatabase( String url ) {
		this.url = url.endsWith( "/" ) ? url.substring( 0, url.length() - 1 ) : url;
	}

	@Override
	public void createCollection( String collection, int vectorSize, boolean hybrid ) throws IOException {
		// The DELETE comes first so that a collection of the same name is replaced. send returns
		// null on 404, so a missing collection is no error.
		send( "DELETE", collection, "", null );
		JsonObject dense = new JsonObject();
		dense.addProperty( "size", vectorSize );
		dense.addProperty( "distance", "Cosine" );
		JsonObject body = new JsonObject();
		body.add( "vectors", named( DENSE, dense ) );
		if ( hybrid ) {
			// The sparse vector is declared with an empty settings object.
			body.add( "sparse_vectors", named( SPARSE, new JsonObject() ) );
		}
		send( "PUT", collection, "", body );
	}

	@Override
	public void upsert( String collection, List<JsonObject> points ) throws IOException {
		JsonArray qdrantPoints = new JsonArray();
		for ( JsonObject point : points ) {
			// Each point's vector becomes an object of named vectors, {"dense": [...]}, with
			// "sparse" added when the point has one.
			JsonObject vectors = named( DENSE, point.get( "vector" ) );
			if ( point.has( "sparse" ) ) {
				vectors.add( SPARSE, point.get( "sparse" ) );
			}
			JsonObject p = new JsonObject();
			p.add( "id", point.get( "id" ) );
			p.add( "vector", vectors );
			p.add( "payload", point.get( "payload" ) );
			qdrantPoints.add( p );
		}
		JsonObject body = new JsonObject();
		body.add( "points", qdrantPoints );
		// wait=true makes the server answer only once the points are applied, so a search right
		// after sees them.
		send( "PUT", collection, "/points?wait=true", body );
	}

	@Override
	public JsonArray search( String collection, double[] vector, int limit, boolean verbose ) throws IOException {
		// Gson turns the double array into a JSON array of numbers.
		return query( collection, nearest( gson.toJsonTree( vector ), DENSE, limit ), verbose );
	}

	@Override
	public JsonArray sparseSearch( String collection, JsonObject sparse, int limit ) throws IOException {
		return query( collection, nearest( sparse, SPARSE, limit ), false );
	}

	@Override
	public JsonArray hybridSearch( String collection, double[] vector, JsonObject sparse, int limit, boolean verbose )
			throws IOException {
		JsonArray prefetch = new JsonArray();
		// Each prefetch fetches up to limit candidates with one named vector. The top-level rrf
		// fusion query merges the two lists, and the outer limit cuts the fused list.
		prefetch.add( nearest( gson.toJsonTree( vector ), DENSE, limit ) );
		prefetch.add( nearest( sparse, SPARSE, limit ) );
		JsonObject body = new JsonObject();
		body.add( "prefetch", prefetch );
		body.add( "query", named( "fusion", gson.toJsonTree( "rrf" ) ) );
		body.addProperty( "limit", limit );
		return query( collection, body, verbose );
	}

	/** Reads the chunks through a scroll whose filter matches the document and the sequence range. */
	@Override
	public JsonArray getChunksBySequence( String collection, String documentName, int minSeq, int maxSeq )
			throws IOException {
		JsonObject range = new JsonObject();
		range.addProperty( "gte", minSeq );
		range.addProperty( "lte", maxSeq );
		JsonObject sequence = new JsonObject();
		sequence.addProperty( "key", "source.sequenceNumber" );
		sequence.add( "range", range );
		JsonObject document = new JsonObject();
		document.addProperty( "key", "source.documentName" );
		document.add( "match", named( "value", gson.toJsonTree( documentName ) ) );
		JsonArray must = new JsonArray();
		must.add( document );
		must.add( sequence );
		JsonObject body = new JsonObject();
		body.add( "filter", named( "must", must ) );
		// A document holds each sequence number once.
		body.addProperty( "limit", Math.max( 1, maxSeq - minSeq + 1 ) );
		body.addProperty( "with_payload", true );
		// The scroll's points are returned in the order the server gives them, with their
		// payloads.
		return send( "POST", collection, "/points/scroll", body ).getAsJsonObject().getAsJsonArray( "points" );
	}

	/** Nothing is held open between requests. */
	@Override
	public void close() {
	}

	/**
	 * Builds the body of one nearest-neighbour query: the query vector, the named vector to search
	 * and the number of results.
	 */
	private static JsonObject nearest( JsonElement query, String using, int limit ) {
		JsonObject body = new JsonObject();
		body.add( "query", query );
		body.addProperty( "using", using );
		body.addProperty( "limit", limit );
		return body;
	}

	/** The points of a query, each {"id", "score", "payload"}, best first. */
	private JsonArray query( String collection, JsonObject body, boolean verbose ) throws IOException {
		// with_payload is set on the caller's body, which is changed in place.
		body.addProperty( "with_payload", true );
		JsonArray points = send( "POST", collection, "/points/query", body ).getAsJsonObject().getAsJsonArray( "points" );
		if ( verbose ) {
			log.info( "Qdrant " + url + ", collection " + collection + ": " + points.size() + " result(s)" );
		}
		return points;
	}

	/**
	 * Wraps a value in a one-member object: named("must", array) gives {"must": array}.
	 */
	private static JsonObject named( String name, JsonElement value ) {
		JsonObject o = new JsonObject();
		o.add( name, value );
		return o;
	}

	/**
	 * Sends a request to /collections/&lt;collection&gt;&lt;path&gt; and returns the "result" of
	 * the answer. A missing collection is no error for DELETE.
	 */
	private JsonElement send( String method, String collection, String path, JsonObject body ) throws IOException {
		// The collection name is URL-encoded so that names with spaces or slashes stay one path
		// segment.
		String uri = url + "/collections/" + URLEncoder.encode( collection, StandardCharsets.UTF_8 ) + path;
		HttpRequest request = HttpRequest.newBuilder( URI.create( uri ) )
				.header( "Content-Type", "application/json" )
				.method( method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString( gson.toJson( body ) ) )
				.build();
		HttpResponse<String> response;
		try {
			response = client.send( request, HttpResponse.BodyHandlers.ofString() );
		} catch ( InterruptedException e ) {
			// The interrupt flag is restored before the interruption is turned into an
			// IOException.
			Thread.currentThread().interrupt();
			throw new IOException( "Qdrant request interrupted: " + method + " " + uri, e );
		} catch ( IOException e ) {
			// Connection failures are reported with the server URL.
			throw new IOException( "Qdrant at " + url + " not reachable: " + e, e );
		}
		if ( "DELETE".equals( method ) && response.statusCode() == 404 ) {
			return null;
		}
		// Any status outside 200 to 299 throws, with the answer's body in the message.
		if ( response.statusCode() / 100 != 2 ) {
			throw new IOException( "Qdrant " + method + " " + uri + " returned " + response.statusCode() + ": " + response.body() );
		}
		// Only the "result" member of the answer is returned to the caller.
		return JsonParser.parseString( response.body() ).getAsJsonObject().get( "result" );
	}
}
