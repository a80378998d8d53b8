/*
 * Answers embedding and chat requests with computed replies; unlike the real services it ignores
 * "stream", so a streaming request still gets one JSON body, and every error is a bare
 * {"error":{"message"}} without the type fields OpenAI and Anthropic add.
 */
package com.cyteto.helios.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.stubs.StubServer.HttpError;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the model servers these machines lack: Ollama (embeddings and its OpenAI-compatible
 * chat), OpenAI, Azure OpenAI and Anthropic. It is no language model; embeddings are hashed words
 * and chat replies come from the rules in {@link ModelReplies}.
 * <ul>
 * <li>POST …/api/embed {model, input}: {"embeddings":[[…]]}, one normalized vector per input.</li>
 * <li>POST …/chat/completions: OpenAI chat completions; under /openai/deployments/&lt;name&gt;/ the
 * Azure form, which needs the api-version query parameter and an api-key header.</li>
 * <li>POST …/v1/messages: Anthropic Messages, which needs x-api-key, anthropic-version and
 * max_tokens.</li>
 * </ul>
 * Usage counts are the words of the request and of the reply.
 */
public class ModelServerStub {

    /** Dimensions of an embedding vector. */
    public static final int DIMENSIONS = 256;

    private final AtomicLong ids = new AtomicLong();
    private final StubServer server;

    private ModelServerStub( int port ) throws IOException {
        server = new StubServer( port, this::handle );
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free port. */
    public static ModelServerStub start( int port ) throws IOException {
        return new ModelServerStub( port );
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main( String[] args ) throws IOException {
        ModelServerStub stub = start( Integer.parseInt( args[0] ) );
        System.out.println( "Model server stand-in on http://127.0.0.1:" + stub.getPort()
                + " (/api/embed, /v1/chat/completions, /openai/deployments/<name>/chat/completions, /v1/messages)" );
    }

    private void handle( HttpExchange exchange ) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if ( !exchange.getRequestMethod().equals( "POST" ) ) {
                throw new HttpError( 405, "only POST is served" );
            }
            String path = exchange.getRequestURI().getPath();
            JsonObject body;
            try {
                body = JsonParser.parseString( new String( exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8 ) ).getAsJsonObject();
            } catch ( RuntimeException e ) {
                throw new HttpError( 400, "request body is no JSON object" );
            }
            // Endpoints are chosen by path suffix alone, and the plain OpenAI form checks no
            // Authorization header, while OpenAI rejects a request without a key with 401.
            if ( path.endsWith( "/api/embed" ) ) {
                answer = embed( body );
            } else if ( path.endsWith( "/chat/completions" ) ) {
                answer = openAiChat( exchange, path, body );
            } else if ( path.endsWith( "/v1/messages" ) ) {
                answer = anthropicChat( exchange, body );
            } else {
                throw new HttpError( 404, "no endpoint " + path );
            }
        } catch ( HttpError e ) {
            status = e.status;
            answer = new JsonObject();
            JsonObject error = new JsonObject();
            error.addProperty( "message", e.getMessage() );
            answer.add( "error", error );
        } catch ( RuntimeException e ) {
            status = 400;
            answer = new JsonObject();
            JsonObject error = new JsonObject();
            error.addProperty( "message", "malformed request: " + e );
            answer.add( "error", error );
        }
        StubServer.send( exchange, status, answer );
    }

    // ---- embeddings ----

    private static JsonObject embed( JsonObject body ) {
        JsonElement input = body.get( "input" );
        JsonArray inputs = input != null && input.isJsonArray() ? input.getAsJsonArray() : new JsonArray();
        if ( input != null && input.isJsonPrimitive() ) {
            inputs.add( input );
        }
        JsonArray embeddings = new JsonArray();
        for ( JsonElement text : inputs ) {
            embeddings.add( vector( text.getAsString() ) );
        }
        JsonObject answer = new JsonObject();
        answer.add( "model", body.get( "model" ) );
        answer.add( "embeddings", embeddings );
        return answer;
    }

    /** Each word adds one to the dimension its hash falls in; the sum is scaled to length 1. */
    static JsonArray vector( String text ) {
        // The vector always has DIMENSIONS entries whatever model is named, unlike Ollama, whose
        // embedding length depends on the model; the model name is only echoed back.
        double[] v = new double[DIMENSIONS];
        for ( String word : ModelReplies.words( text ) ) {
            v[Math.floorMod( word.hashCode(), DIMENSIONS )] += 1;
        }
        double norm = 0;
        for ( double x : v ) {
            norm += x * x;
        }
        if ( norm == 0 ) {
            v[0] = norm = 1;
        }
        JsonArray array = new JsonArray();
        for ( double x : v ) {
            array.add( x / Math.sqrt( norm ) );
        }
        return array;
    }

    // ---- OpenAI, Ollama and Azure chat completions ----

    private JsonObject openAiChat( HttpExchange exchange, String path, JsonObject body ) throws HttpError {
        String model = body.has( "model" ) ? body.get( "model" ).getAsString() : "";
        if ( path.startsWith( "/openai/deployments/" ) ) {
            String query = exchange.getRequestURI().getQuery();
            if ( query == null || !query.matches( "(.*&)?api-version=\\d{4}-\\d{2}-\\d{2}(-preview)?(&.*)?" ) ) {
                throw new HttpError( 400, "missing or unsupported api-version query parameter" );
            }
            // Only an api-key header is accepted, while Azure OpenAI also takes a Microsoft Entra
            // ID bearer token in the Authorization header.
            if ( exchange.getRequestHeaders().getFirst( "api-key" ) == null ) {
                throw new HttpError( 401, "missing api-key header" );
            }
            model = path.split( "/" )[3];
        }
        ModelReplies.Request request = new ModelReplies.Request();
        ModelReplies.Turn toolTurn = null;
        for ( JsonElement el : body.getAsJsonArray( "messages" ) ) {
            JsonObject m = el.getAsJsonObject();
            String role = m.get( "role" ).getAsString();
            String content = text( m.get( "content" ) );
            if ( role.equals( "system" ) ) {
                request.system += content;
            } else if ( role.equals( "tool" ) ) {
                // Tool messages need no preceding assistant tool_calls with a matching
                // tool_call_id here, while OpenAI rejects such a request with 400.
                if ( toolTurn == null ) {
                    toolTurn = new ModelReplies.Turn( "user", "" );
                    request.turns.add( toolTurn );
                }
                toolTurn.toolResults.add( content );
                continue;
            } else {
                request.turns.add( new ModelReplies.Turn( role, content ) );
            }
            toolTurn = null;
        }
        if ( body.has( "tools" ) ) {
            for ( JsonElement el : body.getAsJsonArray( "tools" ) ) {
                JsonObject fn = el.getAsJsonObject().getAsJsonObject( "function" );
                request.tools.put( fn.get( "name" ).getAsString(), fn.getAsJsonObject( "parameters" ) );
            }
        }
        ModelReplies.Reply reply = ModelReplies.reply( request );

        JsonObject message = new JsonObject();
        message.addProperty( "role", "assistant" );
        if ( reply.isToolCall() ) {
            message.add( "content", null );
            JsonObject fn = new JsonObject();
            fn.addProperty( "name", reply.toolName );
            fn.addProperty( "arguments", reply.toolArguments.toString() );
            JsonObject call = new JsonObject();
            call.addProperty( "id", "call_" + ids.incrementAndGet() );
            call.addProperty( "type", "function" );
            call.add( "function", fn );
            JsonArray calls = new JsonArray();
            calls.add( call );
            message.add( "tool_calls", calls );
        } else {
            message.addProperty( "content", reply.text );
        }
        JsonObject choice = new JsonObject();
        choice.addProperty( "index", 0 );
        choice.add( "message", message );
        choice.addProperty( "finish_reason", reply.isToolCall() ? "tool_calls" : "stop" );
        JsonArray choices = new JsonArray();
        choices.add( choice );
        JsonObject usage = new JsonObject();
        usage.addProperty( "prompt_tokens", countWords( body.get( "messages" ) ) );
        usage.addProperty( "completion_tokens", countWords( reply ) );
        usage.addProperty( "total_tokens", countWords( body.get( "messages" ) ) + countWords( reply ) );

        JsonObject answer = new JsonObject();
        // The answer carries no created timestamp, which OpenAI's chat completion object includes.
        answer.addProperty( "id", "chatcmpl-" + ids.incrementAndGet() );
        answer.addProperty( "object", "chat.completion" );
        answer.addProperty( "model", model );
        answer.add( "choices", choices );
        answer.add( "usage", usage );
        return answer;
    }

    // ---- Anthropic messages ----

    private JsonObject anthropicChat( HttpExchange exchange, JsonObject body ) throws HttpError {
        if ( exchange.getRequestHeaders().getFirst( "x-api-key" ) == null ) {
            throw new HttpError( 401, "missing x-api-key header" );
        }
        // Any anthropic-version value passes and the model is never checked, while Anthropic
        // rejects an unknown version or a missing model with 400.
        if ( exchange.getRequestHeaders().getFirst( "anthropic-version" ) == null ) {
            throw new HttpError( 400, "missing anthropic-version header" );
        }
        if ( !body.has( "max_tokens" ) ) {
            throw new HttpError( 400, "max_tokens is required" );
        }
        ModelReplies.Request request = new ModelReplies.Request();
        request.system = text( body.get( "system" ) );
        for ( JsonElement el : body.getAsJsonArray( "messages" ) ) {
            JsonObject m = el.getAsJsonObject();
            ModelReplies.Turn turn = new ModelReplies.Turn( m.get( "role" ).getAsString(), text( m.get( "content" ) ) );
            if ( m.get( "content" ).isJsonArray() ) {
                for ( JsonElement block : m.getAsJsonArray( "content" ) ) {
                    if ( block.getAsJsonObject().get( "type" ).getAsString().equals( "tool_result" ) ) {
                        turn.toolResults.add( text( block.getAsJsonObject().get( "content" ) ) );
                    }
                }
            }
            request.turns.add( turn );
        }
        if ( body.has( "tools" ) ) {
            for ( JsonElement el : body.getAsJsonArray( "tools" ) ) {
                JsonObject tool = el.getAsJsonObject();
                request.tools.put( tool.get( "name" ).getAsString(), tool.getAsJsonObject( "input_schema" ) );
            }
        }
        ModelReplies.Reply reply = ModelReplies.reply( request );

        JsonObject block = new JsonObject();
        if ( reply.isToolCall() ) {
            block.addProperty( "type", "tool_use" );
            block.addProperty( "id", "toolu_" + ids.incrementAndGet() );
            block.addProperty( "name", reply.toolName );
            block.add( "input", reply.toolArguments );
        } else {
            block.addProperty( "type", "text" );
            block.addProperty( "text", reply.text );
        }
        JsonArray content = new JsonArray();
        content.add( block );
        JsonObject usage = new JsonObject();
        usage.addProperty( "input_tokens", countWords( body.get( "system" ) ) + countWords( body.get( "messages" ) ) );
        usage.addProperty( "output_tokens", countWords( reply ) );
        usage.addProperty( "cache_creation_input_tokens", 0 );
        usage.addProperty( "cache_read_input_tokens", 0 );

        JsonObject answer = new JsonObject();
        answer.addProperty( "id", "msg_" + ids.incrementAndGet() );
        answer.addProperty( "type", "message" );
        answer.addProperty( "role", "assistant" );
        answer.add( "model", body.get( "model" ) );
        answer.add( "content", content );
        // No stop_sequence field is sent, which Anthropic includes (null when no stop sequence
        // ended the reply).
        answer.addProperty( "stop_reason", reply.isToolCall() ? "tool_use" : "end_turn" );
        answer.add( "usage", usage );
        return answer;
    }

    // ---- helpers ----

    /** The text of a content value: a string, or the joined "text" of an array of blocks. */
    private static String text( JsonElement content ) {
        if ( content == null || content.isJsonNull() ) {
            return "";
        }
        if ( content.isJsonPrimitive() ) {
            return content.getAsString();
        }
        StringBuilder sb = new StringBuilder();
        for ( JsonElement block : content.getAsJsonArray() ) {
            JsonElement t = block.getAsJsonObject().get( "text" );
            if ( t != null && t.isJsonPrimitive() ) {
                sb.append( t.getAsString() );
            }
        }
        return sb.toString();
    }

    private static int countWords( ModelReplies.Reply reply ) {
        return reply.isToolCall() ? 1 + reply.toolArguments.size() : reply.text.split( "\\s+" ).length;
    }

    /** The words of every string in a JSON value. */
    private static int countWords( JsonElement el ) {
        if ( el == null || el.isJsonNull() ) {
            return 0;
        }
        if ( el.isJsonPrimitive() ) {
            String s = el.getAsString().trim();
            return s.isEmpty() ? 0 : s.split( "\\s+" ).length;
        }
        int n = 0;
        if ( el.isJsonArray() ) {
            for ( JsonElement e : el.getAsJsonArray() ) {
                n += countWords( e );
            }
        } else {
            for ( var e : el.getAsJsonObject().entrySet() ) {
                n += countWords( e.getValue() );
            }
        }
        return n;
    }
}
