package com.cyteto.helios.vectordb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * A store of chunk vectors with their payloads. Search results are JSON objects
 * {"id": ..., "score": ..., "payload": {...}}, best first.
 */
public interface VectorDatabase {

    /** Creates the collection, replacing one of the same name; hybrid adds a sparse vector. */
    void createCollection( String collection, int vectorSize, boolean hybrid ) throws IOException;

    /**
     * Adds or replaces points. Each point is {"id": uuid, "vector": [...], "sparse":
     * {"indices": [...], "values": [...]} (hybrid only), "payload": {...}}.
     */
    void upsert( String collection, List<JsonObject> points ) throws IOException;

    /** Dense search. */
    JsonArray search( String collection, double[] vector, int limit, boolean verbose ) throws IOException;

    /** Sparse (BM25) search; sparse is {"indices": [...], "values": [...]}. */
    JsonArray sparseSearch( String collection, JsonObject sparse, int limit ) throws IOException;

    /** Dense and sparse search fused into one ranking. */
    JsonArray hybridSearch( String collection, double[] vector, JsonObject sparse, int limit, boolean verbose )
            throws IOException;

    /** The chunks of a document whose source.sequenceNumber lies in [minSeq, maxSeq]. */
    JsonArray getChunksBySequence( String collection, String documentName, int minSeq, int maxSeq )
            throws IOException;

    /** Writes what is pending and frees resources. */
    void close() throws IOException;
}
