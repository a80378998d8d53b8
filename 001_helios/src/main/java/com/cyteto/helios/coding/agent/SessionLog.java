/*
 * Turns each agent listener callback, plus the separate `logSession` call, into one JSON object
 * and writes it as a single line to the supplied writer. Every event method builds its object
 * through `event()`, which stamps the time and type tag, and hands it to `write()`. `write()` and
 * `close()` synchronize on this object, so lines from concurrent callbacks do not interleave and a
 * closed writer is never touched. After the first `IOException` the log closes itself, and every
 * later event is silently dropped.
 */
package com.cyteto.helios.coding.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.llmclient.TokenUsage;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolResult;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Records every conversation event (prompts, replies, tool calls with full
 * arguments and results, compactions, notices, errors) as a JSON Lines file,
 * one JSON object per line, flushed after each event.
 *
 * <p>A partial file is itself a valid log, so a crash or a killed process
 * loses at most the event that was being written.</p>
 */
public class SessionLog implements CodingAgentListener {

    /**
     * Gson without pretty printing puts a whole object on one line and escapes newlines inside
     * strings, which keeps exactly one event per line.
     */
    private final Gson gson = new Gson();

    /**
     * Becomes null once `close()` runs, and from then on `write()` discards every event; it is
     * read and changed only under this object's monitor.
     */
    private Writer writer;

    public SessionLog( Writer writer ) {
        this.writer = writer;
    }

    /**
     * A timestamped file name that identifies the session by the project it
     * worked on, e.g. "yyyy-MM-dd_HHmmss_project.jsonl".
     */
    public static String newFileName( String projectName ) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "my app/v2" gives "my_app_v2".
        String safe = projectName.replaceAll( "[^A-Za-z0-9._-]", "_" );
        // Local time zone; a fresh `SimpleDateFormat` per call, since one instance is not safe to
        // share across threads.
        String timestamp = new SimpleDateFormat( "yyyy-MM-dd_HHmmss" ).format( new Date() );

        return timestamp + "_" + safe + ".jsonl";
    }

    /**
     * The configuration a session ran with.
     */
    public void logSession( String version,
                            String model,
                            String root,
                            String systemPrompt,
                            List<String> toolNames ) {
        JsonObject e = event( "session" );
        e.addProperty( "version", version );
        e.addProperty( "model", model );
        e.addProperty( "root", root );

        JsonArray tools = new JsonArray();
        for ( String name : toolNames ) {
            tools.add( name );
        }
        e.add( "tools", tools );

        e.addProperty( "systemPrompt", systemPrompt );
        write( e );
    }

    @Override
    public void onUserInput( String text ) {
        JsonObject e = event( "user" );
        e.addProperty( "text", text );
        write( e );
    }

    @Override
    public void onResponse( ToolChatResponse response, int promptChars, long millis ) {
        JsonObject e = event( "llm" );
        e.addProperty( "ms", millis );
        e.addProperty( "promptChars", promptChars );
        // `String.valueOf` records a missing stop reason as the text "null" instead of failing.
        e.addProperty( "stop", String.valueOf( response.getStopReason() ) );

        TokenUsage u = response.getTokenUsage();
        // With no usage reported the "usage" key is left out entirely rather than written as
        // zeros.
        if ( u != null ) {
            JsonObject usage = new JsonObject();
            usage.addProperty( "in", u.getInputTokens() );
            usage.addProperty( "out", u.getOutputTokens() );

            usage.addProperty( "cacheRead", u.getCacheReadTokens() );
            usage.addProperty( "cacheWrite", u.getCacheWriteTokens() );
            e.add( "usage", usage );
        }

        // A null text is stored as JSON null by Gson's `addProperty`.
        e.addProperty( "text", response.getText() );

        JsonArray calls = new JsonArray();
        // "toolCalls" is always written, even when the reply called no tools, so readers need not
        // test for the key.
        for ( ToolCall c : response.getToolCalls() ) {
            JsonObject call = new JsonObject();
            call.addProperty( "id", c.getId() );
            call.addProperty( "name", c.getName() );

            // Tool arguments as structured JSON where they could be parsed.
            if ( c.getArguments() != null ) {
                call.add( "args", c.getArguments() );
            } else {
                // Unparsed arguments from the model: keep them verbatim.
                call.addProperty( "rawArgs", c.getRawArguments() );
            }
            calls.add( call );
        }
        e.add( "toolCalls", calls );

        write( e );
    }

    @Override
    public void onToolResult( ToolCall call, ToolResult result, long millis ) {
        JsonObject e = event( "tool" );
        e.addProperty( "id", call.getId() );

        e.addProperty( "name", call.getName() );
        e.addProperty( "ms", millis );
        e.addProperty( "error", result.isError() );
        // The length in chars is written before the full result so a reader can see the size of
        // large outputs without reading them.
        e.addProperty( "chars", result.getContent().length() );

        e.addProperty( "result", result.getContent() );
        write( e );
    }

    @Override
    public void onCompacted( int messagesBefore, String summary ) {
        JsonObject e = event( "compact" );
        e.addProperty( "messagesBefore", messagesBefore );

        e.addProperty( "summary", summary );
        write( e );
    }

    @Override
    public void onNotice( String notice ) {
        JsonObject e = event( "notice" );
        e.addProperty( "text", notice );
        write( e );
    }

    @Override
    public void onError( IOException ex ) {
        JsonObject e = event( "error" );
        // An exception without a message is logged as the text "null".
        e.addProperty( "text", String.valueOf( ex.getMessage() ) );
        write( e );
    }

    /**
     * Safe to call repeatedly; `write()` also calls it from inside its own synchronized block,
     * which works because Java monitors are reentrant.
     */
    public synchronized void close() {
        if ( writer != null ) {
            try {
                writer.close();
            } catch ( IOException ignored ) {}
            writer = null;
        }
    }

    private JsonObject event( String type ) {
        JsonObject e = new JsonObject();
        // Local time with milliseconds and no zone offset.
        e.addProperty( "t", new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS" ).format( new Date() ) );
        e.addProperty( "type", type );
        return e;
    }

    private synchronized void write( JsonObject event ) {
        // Reached after `close()` or after an earlier failed write.
        if ( writer == null ) {
            return;
        }
        try {
            writer.write( gson.toJson( event ) );
            writer.write( '\n' );
            // Flushing after each event is what keeps a cut-off file a valid log up to its last
            // whole line.
            writer.flush();
        } catch ( IOException e ) {
            // Stop logging after the first failed write.
            System.err.println( "[session log disabled: " + e.getMessage() + "]" );
            close();
        }
    }

}
