/*
 * Answers the helios store's Qdrant REST calls from in-memory collections: handle splits the path,
 * answer dispatches under a lock on the collection map, and query, scroll and matches rank or
 * filter the stored points.
 */
package com.cyteto.helios.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.stubs.StubServer.HttpError;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Qdrant server, which these machines lack. It keeps collections in memory and
 * answers the REST calls of the helios Qdrant store, in Qdrant's shapes ({"result": …, "status":
 * "ok"}; errors {"status": {"error": …}}):
 * <ul>
 * <li>PUT /collections/{c} {"vectors": {name: {"size", "distance"}}, "sparse_vectors": {name: {}}}
 * creates a collection; DELETE /collections/{c} drops one.</li>
 * <li>PUT /collections/{c}/points {"points": [{"id", "vector": {name: …}, "payload"}]} upserts.</li>
 * <li>POST /collections/{c}/points/query: {"query": vector, "using": name, "limit"} ranks by
 * cosine (dense) or dot product (sparse {"indices", "values"}); with "prefetch" and {"fusion":
 * "rrf"} it fuses the prefetch rankings by reciprocal rank.</li>
 * <li>POST /collections/{c}/points/scroll: the points matching a filter of "must" conditions
 * ("match" value or "range" gte/lte on a dotted payload key), by id.</li>
 * </ul>
 */
public class QdrantStub {

    /** The constant k of reciprocal rank fusion: a ranking adds 1 / (k + rank), rank from 1. */
    private static final int RRF_K = 2;

    private static final class Collection {
        final JsonObject dense;
        final JsonObject sparse;
        /**
         * Point ids are kept as strings in this TreeMap, so scroll goes in text order, with "10"
         * before "9", and ids always come back as strings, whereas Qdrant orders integer ids
         * numerically and returns them as JSON numbers.
         */
        final Map<String, JsonObject> points = new TreeMap<>();

        Collection( JsonObject config ) {
            dense = config.has( "vectors" ) ? config.getAsJsonObject( "vectors" ) : new JsonObject();
            sparse = config.has( "sparse_vectors" ) ? config.getAsJsonObject( "sparse_vectors" ) : new JsonObject();
        }
    }

    private final Map<String, Collection> collections = new HashMap<>();
    private final StubServer server;

    private QdrantStub( int port ) throws IOException {
        server = new StubServer( port, this::handle );
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free port. */
    public static QdrantStub start( int port ) throws IOException {
        return new QdrantStub( port );
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main( String[] args ) throws IOException {
        QdrantStub stub = start( Integer.parseInt( args[0] ) );
        System.out.println( "Qdrant stand-in on http://127.0.0.1:" + stub.getPort() );
    }

    private void handle( HttpExchange exchange ) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString( body ).getAsJsonObject();
            String[] parts = exchange.getRequestURI().getPath().split( "/" );
            if ( parts.length < 3 || !"collections".equals( parts[1] ) ) {
                throw new HttpError( 404, "Not found" );
            }
            String name = URLDecoder.decode( parts[2], StandardCharsets.UTF_8 );
            String call = exchange.getRequestMethod() + " " + String.join( "/", List.of( parts ).subList( 3, parts.length ) );
            synchronized ( collections ) {
                answer.add( "result", answer( call, name, request ) );
            }
            answer.addProperty( "status", "ok" );
        } catch ( HttpError e ) {
            status = e.status;
            answer.add( "status", error( e.getMessage() ) );
        } catch ( RuntimeException e ) {
            status = 400;
            answer.add( "status", error( "Bad request: " + e ) );
        }
        // The time is always 0.0 here, while Qdrant reports how long the call took.
        answer.addProperty( "time", 0.0 );
        StubServer.send( exchange, status, answer );
    }

    private static JsonObject error( String message ) {
        JsonObject error = new JsonObject();
        error.addProperty( "error", message );
        return error;
    }

    private JsonElement answer( String call, String name, JsonObject request ) throws HttpError {
        if ( "PUT ".equals( call ) ) {
            if ( collections.containsKey( name ) ) {
                throw new HttpError( 409, "Wrong input: Collection `" + name + "` already exists!" );
            }
            collections.put( name, new Collection( request ) );
            return JsonParser.parseString( "true" );
        }
        Collection c = collections.get( name );
        if ( c == null ) {
            throw new HttpError( 404, "Not found: Collection `" + name + "` doesn't exist!" );
        }
        switch ( call ) {
            case "DELETE ":
                collections.remove( name );
                return JsonParser.parseString( "true" );
            case "PUT points":
                for ( JsonElement p : request.getAsJsonArray( "points" ) ) {
                    JsonObject point = p.getAsJsonObject();
                    for ( String vector : point.getAsJsonObject( "vector" ).keySet() ) {
                        checkVector( c, vector, point.getAsJsonObject( "vector" ).get( vector ) );
                    }
                    c.points.put( point.get( "id" ).getAsString(), point );
                }
                // The operation_id is always 0 here, while Qdrant numbers its operations.
                return JsonParser.parseString( "{\"operation_id\":0,\"status\":\"completed\"}" );
            case "POST points/query":
                return points( query( c, request ), request );
            case "POST points/scroll":
                return scroll( c, request );
            default:
                throw new HttpError( 404, "Not found: " + call );
        }
    }

    /** A dense vector needs an array of the collection's size, a sparse one an object. */
    private static void checkVector( Collection c, String name, JsonElement value ) throws HttpError {
        if ( c.sparse.has( name ) && value.isJsonObject() ) {
            return;
        }
        if ( !c.dense.has( name ) ) {
            throw new HttpError( 400, "Wrong input: Not existing vector name error: " + name );
        }
        int size = c.dense.getAsJsonObject( name ).get( "size" ).getAsInt();
        if ( !value.isJsonArray() || value.getAsJsonArray().size() != size ) {
            throw new HttpError( 400, "Wrong input: Vector dimension error: expected dim: " + size + ", got " + value );
        }
    }

    /** A ranking of scored points: {"id", "score", point}, best first, at most "limit" long. */
    private static List<Object[]> query( Collection c, JsonObject request ) throws HttpError {
        JsonObject query = request.get( "query" ).isJsonObject() ? request.getAsJsonObject( "query" ) : null;
        Map<String, Object[]> scored = new LinkedHashMap<>();
        if ( query != null && query.has( "fusion" ) ) {
            if ( !"rrf".equals( query.get( "fusion" ).getAsString() ) ) {
                throw new HttpError( 400, "Unsupported fusion: " + query.get( "fusion" ) );
            }
            for ( JsonElement prefetch : request.getAsJsonArray( "prefetch" ) ) {
                List<Object[]> ranking = query( c, prefetch.getAsJsonObject() );
                for ( int rank = 0; rank < ranking.size(); rank++ ) {
                    Object[] hit = ranking.get( rank );
                    Object[] fused = scored.computeIfAbsent( (String) hit[0], id -> new Object[] { id, 0.0, hit[2] } );
                    fused[1] = (double) fused[1] + 1.0 / ( RRF_K + rank + 1 );
                }
            }
        } else {
            String using = request.get( "using" ).getAsString();
            checkVector( c, using, request.get( "query" ) );
            for ( JsonObject point : c.points.values() ) {
                JsonElement vector = point.getAsJsonObject( "vector" ).get( using );
                if ( vector == null ) {
                    continue;
                }
                // Dense vectors always score by cosine here, whatever "distance" the collection
                // was created with, unlike Qdrant, which also offers dot, Euclid and Manhattan
                // distances.
                Double score = query == null ? cosine( request.getAsJsonArray( "query" ), vector.getAsJsonArray() )
                        : dot( query, vector.getAsJsonObject() );
                if ( score != null ) {
                    scored.put( point.get( "id" ).getAsString(), new Object[] { point.get( "id" ).getAsString(), score, point } );
                }
            }
        }
        List<Object[]> ranking = new ArrayList<>( scored.values() );
        ranking.sort( Comparator.comparingDouble( ( Object[] hit ) -> (double) hit[1] ).reversed() );
        int limit = request.has( "limit" ) ? request.get( "limit" ).getAsInt() : 10;
        return ranking.subList( 0, Math.min( limit, ranking.size() ) );
    }

    private static Double cosine( JsonArray a, JsonArray b ) {
        double dot = 0, na = 0, nb = 0;
        for ( int i = 0; i < a.size(); i++ ) {
            double x = a.get( i ).getAsDouble(), y = b.get( i ).getAsDouble();
            dot += x * y;
            na += x * x;
            nb += y * y;
        }
        return na == 0 || nb == 0 ? 0.0 : dot / Math.sqrt( na * nb );
    }

    /** The dot product of two sparse vectors, or null when they share no index. */
    private static Double dot( JsonObject a, JsonObject b ) {
        Map<Integer, Double> values = new HashMap<>();
        for ( int i = 0; i < a.getAsJsonArray( "indices" ).size(); i++ ) {
            values.put( a.getAsJsonArray( "indices" ).get( i ).getAsInt(), a.getAsJsonArray( "values" ).get( i ).getAsDouble() );
        }
        Double score = null;
        for ( int i = 0; i < b.getAsJsonArray( "indices" ).size(); i++ ) {
            Double x = values.get( b.getAsJsonArray( "indices" ).get( i ).getAsInt() );
            if ( x != null ) {
                score = ( score == null ? 0 : score ) + x * b.getAsJsonArray( "values" ).get( i ).getAsDouble();
            }
        }
        return score;
    }

    private static JsonObject points( List<Object[]> ranking, JsonObject request ) {
        JsonArray points = new JsonArray();
        for ( Object[] hit : ranking ) {
            JsonObject point = new JsonObject();
            point.addProperty( "id", (String) hit[0] );
            point.addProperty( "version", 0 );
            point.addProperty( "score", (double) hit[1] );
            withPayload( point, (JsonObject) hit[2], request );
            points.add( point );
        }
        JsonObject result = new JsonObject();
        result.add( "points", points );
        return result;
    }

    private static void withPayload( JsonObject point, JsonObject stored, JsonObject request ) {
        // Qdrant's scroll returns payloads unless with_payload is false, but here both query and
        // scroll leave the payload out unless with_payload is true.
        if ( request.has( "with_payload" ) && request.get( "with_payload" ).getAsBoolean() ) {
            point.add( "payload", stored.get( "payload" ) );
        }
    }

    /** The first "limit" points by id that match the filter, and the id to go on from. */
    private static JsonObject scroll( Collection c, JsonObject request ) {
        int limit = request.has( "limit" ) ? request.get( "limit" ).getAsInt() : 10;
        JsonArray points = new JsonArray();
        JsonObject result = new JsonObject();
        result.add( "next_page_offset", null );
        for ( JsonObject stored : c.points.values() ) {
            String id = stored.get( "id" ).getAsString();
            if ( !matches( request.getAsJsonObject( "filter" ), stored.getAsJsonObject( "payload" ) ) ) {
                continue;
            }
            if ( points.size() == limit ) {
                result.addProperty( "next_page_offset", id );
                break;
            }
            JsonObject point = new JsonObject();
            point.addProperty( "id", id );
            withPayload( point, stored, request );
            points.add( point );
        }
        result.add( "points", points );
        return result;
    }

    /** Every "must" condition holds: a "match" on the value or a "range" gte/lte on the number. */
    private static boolean matches( JsonObject filter, JsonObject payload ) {
        if ( filter == null || !filter.has( "must" ) ) {
            return true;
        }
        // Only "must" is read here, so "should" and "must_not" clauses are ignored, unlike in
        // Qdrant.
        for ( JsonElement m : filter.getAsJsonArray( "must" ) ) {
            JsonObject condition = m.getAsJsonObject();
            JsonElement value = payload;
            for ( String key : condition.get( "key" ).getAsString().split( "\\." ) ) {
                value = value != null && value.isJsonObject() ? value.getAsJsonObject().get( key ) : null;
            }
            if ( value == null || value.isJsonNull() ) {
                return false;
            }
            // The match compares the whole value, so an array payload never matches on one
            // element, while Qdrant matches when any element equals the value.
            if ( condition.has( "match" ) && !condition.getAsJsonObject( "match" ).get( "value" ).equals( value ) ) {
                return false;
            }
            if ( condition.has( "range" ) ) {
                JsonObject range = condition.getAsJsonObject( "range" );
                double x = value.getAsDouble();
                // Only gte and lte are read here; gt and lt bounds are ignored.
                if ( range.has( "gte" ) && x < range.get( "gte" ).getAsDouble()
                        || range.has( "lte" ) && x > range.get( "lte" ).getAsDouble() ) {
                    return false;
                }
            }
        }
        return true;
    }
}
