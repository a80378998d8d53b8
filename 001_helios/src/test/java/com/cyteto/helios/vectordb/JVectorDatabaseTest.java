/*
 * Checks the file-backed vector store: dense, sparse and fused ranking, lookup by document and
 * sequence, and replacing a point after reopening. It also checks the errors for an unknown store
 * type or a missing folder. Points are JSON objects with a dense vector, a sparse term vector and
 * a payload naming the document and sequence number.
 */
package com.cyteto.helios.vectordb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JVectorDatabaseTest {

  @TempDir
  Path dir;

  /**
   * vector and sparse are spliced in as raw JSON text.
   */
  static JsonObject point( String id, String doc, int seq, String vector, String sparse ) {
    return JsonParser.parseString( "{\"id\":\"" + id + "\",\"vector\":" + vector + ",\"sparse\":" + sparse
        + ",\"payload\":{\"source\":{\"documentName\":\"" + doc + "\",\"sequenceNumber\":" + seq + "}}}" ).getAsJsonObject();
  }

  static List<String> ids( JsonArray results ) {
    List<String> ids = new ArrayList<>();
    results.forEach( r -> ids.add( r.getAsJsonObject().get( "id" ).getAsString() ) );
    return ids;
  }

  @Test
  void ranksDenseSparseAndFusedAndFindsChunksBySequence() throws Exception {
    VectorDatabase db = new JVectorDatabase( dir.toFile() );
    db.createCollection( "c", 2, true );
    db.upsert( "c", List.of(
        point( "a", "x.txt", 0, "[1,0]", "{\"indices\":[1],\"values\":[2.0]}" ),
        point( "b", "x.txt", 2, "[0.8,0.6]", "{\"indices\":[1,2],\"values\":[0.5,1.0]}" ),
        point( "c", "x.txt", 1, "[0,1]", "{\"indices\":[3],\"values\":[1.0]}" ),
        point( "d", "y.txt", 1, "[-1,0]", "{\"indices\":[2],\"values\":[3.0]}" ) ) );
    double[] east = { 1, 0 };
    JsonObject terms12 = JsonParser.parseString( "{\"indices\":[1,2],\"values\":[1.0,1.0]}" ).getAsJsonObject();

    // Dot products with (1,0) give a 1, b 0.8, c 0 and d -1, so the top two are a and b.
    assertEquals( List.of( "a", "b" ), ids( db.search( "c", east, 2, false ) ) );
    // With terms 1 and 2 at weight 1, d scores 3, a scores 2 and b scores 0.5+1=1.5. c shares no
    // term and is left out even though the limit is 5.
    assertEquals( List.of( "d", "a", "b" ), ids( db.sparseSearch( "c", terms12, 5 ) ) );
    // Dense ranks a first and d last, while sparse ranks d first and a second. Fused, a and d lead
    // b.
    assertEquals( List.of( "a", "d" ), ids( db.hybridSearch( "c", east, terms12, 2, false ) ) );
    // Sequence numbers 1 and 2 of x.txt come back in sequence order, c before b, though b was
    // upserted first. y.txt's chunk 1 stays out.
    assertEquals( List.of( "c", "b" ), ids( db.getChunksBySequence( "c", "x.txt", 1, 2 ) ) );
    db.close();

    // reopened: an upsert of a known id replaces that point
    db = new JVectorDatabase( dir.toFile() );
    // Same id a, with a new vector pointing the other way and an empty sparse vector.
    db.upsert( "c", List.of( point( "a", "x.txt", 0, "[-1,0.1]", "{\"indices\":[],\"values\":[]}" ) ) );
    // d points straight along the query while a is tilted by its 0.1, so d ranks first.
    assertEquals( List.of( "d", "a" ), ids( db.search( "c", new double[] { -1, 0 }, 2, false ) ) );
    db.close();
    // Four lines for four points: the replaced point did not add a fifth.
    assertEquals( 4, java.nio.file.Files.readAllLines( dir.resolve( "c/payloads.jsonl" ) ).size() );
  }

  @Test
  void unknownDatabaseIsAnErrorNamingIt() {
    HeliosRuntimeConfig config = new HeliosRuntimeConfig();
    config.setVectorDatabase( "milvus" );
    Exception e = assertThrows( Exception.class, () -> VectorDatabaseFactory.create( config, dir.toString() ) );
    assertTrue( e.getMessage().contains( "milvus" ) );
    // A store in a folder that does not exist fails on its first search.
    assertThrows( Exception.class, () -> new JVectorDatabase( new File( dir.toFile(), "none" ) ).search( "c", new double[] { 1 }, 1, false ) );
  }
}
