package com.cyteto.helios.vectordb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.helios.stubs.QdrantStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QdrantVectorDatabaseTest {

	private QdrantStub qdrant;
	private VectorDatabase db;

	@BeforeEach
	void start() throws IOException {
		qdrant = QdrantStub.start( 0 );
		db = new QdrantVectorDatabase( "http://127.0.0.1:" + qdrant.getPort() + "/" );
		db.createCollection( "site", 2, true );
		db.upsert( "site", List.of(
				point( "a", "[1,0]", 1, "d", 0 ),
				point( "b", "[0.8,0.6]", 2, "d", 1 ),
				point( "c", "[0,1]", 2, "e", 1 ) ) );
	}

	@AfterEach
	void stop() {
		qdrant.stop();
	}

	private static JsonObject point( String id, String vector, int term, String document, int sequence ) {
		// Each point's sparse vector has one term whose index and weight both equal term. Its
		// payload text repeats the id.
		return JsonParser.parseString( "{\"id\":\"" + id + "\",\"vector\":" + vector + ",\"sparse\":{\"indices\":[" + term
				+ "],\"values\":[" + term + ".0]},\"payload\":{\"text\":\"" + id + "\",\"source\":{\"documentName\":\""
				+ document + "\",\"sequenceNumber\":" + sequence + "}}}" ).getAsJsonObject();
	}

	private static List<String> ids( JsonArray results ) {
		List<String> ids = new ArrayList<>();
		// Results are named by payload text, which point sets to the id.
		results.forEach( r -> ids.add( r.getAsJsonObject().getAsJsonObject( "payload" ).get( "text" ).getAsString() ) );
		return ids;
	}

	@Test
	void ranksDenseSparseAndFusedAndFiltersBySequence() throws IOException {
		JsonArray dense = db.search( "site", new double[] { 1, 0 }, 2, false );
		assertEquals( List.of( "a", "b" ), ids( dense ) );
		// a equals the query, so its score is 1.0.
		assertEquals( 1.0, dense.get( 0 ).getAsJsonObject().get( "score" ).getAsDouble(), 1e-9 );

		JsonObject sparse = JsonParser.parseString( "{\"indices\":[2],\"values\":[1.0]}" ).getAsJsonObject();
		JsonArray keyword = db.sparseSearch( "site", sparse, 5 );
		assertEquals( List.of( "b", "c" ), ids( keyword ) );
		// b and c both hold term 2 at weight 2.0, so each scores 1.0 × 2.0 = 2.0, and the tie
		// comes back as b then c.
		assertEquals( 2.0, keyword.get( 0 ).getAsJsonObject().get( "score" ).getAsDouble(), 1e-9 );

		// dense ranks a, b, c and sparse b, c: b leads both, and c's two ranks beat a's one first place
		assertEquals( List.of( "b", "c", "a" ), ids( db.hybridSearch( "site", new double[] { 1, 0 }, sparse, 3, false ) ) );

		// Only document d with sequence numbers from 1 to 4 matches: a is at 0, and c has sequence
		// 1 but belongs to e.
		assertEquals( List.of( "b" ), ids( db.getChunksBySequence( "site", "d", 1, 4 ) ) );
	}

	@Test
	void createReplacesTheCollectionAndAMissingOneFails() throws IOException {
		// Creating an existing collection again leaves it empty.
		db.createCollection( "site", 2, false );
		assertEquals( 0, db.search( "site", new double[] { 1, 0 }, 5, false ).size() );
		// A collection that was never created fails with an IOException.
		assertThrows( IOException.class, () -> db.search( "other", new double[] { 1, 0 }, 5, false ) );
	}
}
