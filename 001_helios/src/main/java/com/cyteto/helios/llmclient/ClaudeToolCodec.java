/*
 * Converts between the neutral tool-chat types and Messages API JSON. buildRequest turns each chat
 * message into one API message with a content-block array, then adds the model, max_tokens,
 * optional system prompt and tools. parseResponse does the reverse: it joins the text blocks,
 * collects the tool_use blocks as calls, and maps stop_reason and usage. The class holds no state
 * and only has static methods.
 */
package com.cyteto.helios.llmclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Request-body builder and response parser for the Anthropic Messages API. The system prompt has
 * a field of its own; tool calls are tool_use blocks of the assistant, and tool results are
 * tool_result blocks of a user message.
 */
class ClaudeToolCodec {

    private ClaudeToolCodec() {
    }

    static JsonObject buildRequest( String model, int maxTokens, String systemPrompt,
                                    List<ToolChatMessage> messages, List<ToolDefinition> tools ) {
        JsonArray msgArray = new JsonArray();
        // Each chat message becomes exactly one API message. Its blocks go in a fixed order: tool
        // results first, then text, then tool calls.
        for ( ToolChatMessage msg : messages ) {
            JsonArray blocks = new JsonArray();
            for ( ToolResult result : msg.getToolResults() ) {
                JsonObject b = new JsonObject();
                b.addProperty( "type", "tool_result" );
                b.addProperty( "tool_use_id", result.getToolCallId() );
                b.addProperty( "content", result.getContent() );
                // is_error is only written when true; successful results leave the field out.
                if ( result.isError() ) {
                    b.addProperty( "is_error", true );
                }
                blocks.add( b );
            }
            // A text block goes out unless the message holds only tool calls or only tool results.
            if ( !msg.getText().isEmpty() || ( msg.getToolCalls().isEmpty() && msg.getToolResults().isEmpty() ) ) {
                JsonObject b = new JsonObject();
                b.addProperty( "type", "text" );
                b.addProperty( "text", msg.getText() );
                blocks.add( b );
            }
            for ( ToolCall call : msg.getToolCalls() ) {
                JsonObject b = new JsonObject();
                b.addProperty( "type", "tool_use" );
                b.addProperty( "id", call.getId() );
                b.addProperty( "name", call.getName() );
                // Arguments that did not parse as an object go out as an empty input.
                b.add( "input", call.getArguments() != null ? call.getArguments() : new JsonObject() );
                blocks.add( b );
            }
            JsonObject m = new JsonObject();
            // Every role other than ASSISTANT goes out as "user", which is where tool results
            // belong.
            m.addProperty( "role", msg.getRole() == ToolChatMessage.Role.ASSISTANT ? "assistant" : "user" );
            m.add( "content", blocks );
            msgArray.add( m );
        }

        JsonObject body = new JsonObject();
        body.addProperty( "model", model );
        body.addProperty( "max_tokens", maxTokens );
        // A null or empty system prompt leaves the field out entirely.
        if ( systemPrompt != null && !systemPrompt.isEmpty() ) {
            body.addProperty( "system", systemPrompt );
        }
        body.add( "messages", msgArray );
        // Plain chats pass null tools, so the request then has no tools field.
        if ( tools != null && !tools.isEmpty() ) {
            JsonArray toolArray = new JsonArray();
            for ( ToolDefinition tool : tools ) {
                JsonObject t = new JsonObject();
                t.addProperty( "name", tool.getName() );
                t.addProperty( "description", tool.getDescription() );
                t.add( "input_schema", tool.getInputSchema() );
                toolArray.add( t );
            }
            body.add( "tools", toolArray );
        }
        return body;
    }

    static ToolChatResponse parseResponse( JsonObject response ) {
        // A missing content field gives null here. A value that is not an array throws, and post
        // turns that into an IOException.
        JsonArray content = response.getAsJsonArray( "content" );
        if ( content == null ) {
            throw new JsonParseException( "No content in LLM response: " + response );
        }
        StringBuilder text = new StringBuilder();
        List<ToolCall> calls = new ArrayList<>();
        for ( JsonElement el : content ) {
            // A block that is not an object, or that lacks type, throws a runtime exception. post
            // reports it as a malformed response.
            JsonObject block = el.getAsJsonObject();
            String type = block.get( "type" ).getAsString();
            if ( type.equals( "text" ) ) {
                // Text blocks are joined with no separator, so "Hel" and "lo" give "Hello". Block
                // types other than text and tool_use are ignored.
                text.append( block.get( "text" ).getAsString() );
            } else if ( type.equals( "tool_use" ) ) {
                // A missing input yields a null argument object. buildRequest later sends that as
                // an empty input.
                calls.add( new ToolCall( block.get( "id" ).getAsString(), block.get( "name" ).getAsString(),
                        block.getAsJsonObject( "input" ) ) );
            }
        }

        // A missing or JSON-null stop_reason becomes "", which the switch maps to OTHER.
        String stop = response.has( "stop_reason" ) && !response.get( "stop_reason" ).isJsonNull()
                ? response.get( "stop_reason" ).getAsString() : "";
        ToolChatResponse.StopReason stopReason;
        switch ( stop ) {
            case "end_turn":
                stopReason = ToolChatResponse.StopReason.END_TURN;
                break;
            case "tool_use":
                stopReason = ToolChatResponse.StopReason.TOOL_USE;
                break;
            case "max_tokens":
                stopReason = ToolChatResponse.StopReason.MAX_TOKENS;
                break;
            default:
                // Any value not named above also maps to OTHER.
                stopReason = ToolChatResponse.StopReason.OTHER;
        }

        // The usage stays null when the reply has no usage object; ToolChatResponse allows that.
        TokenUsage usage = null;
        JsonObject u = response.getAsJsonObject( "usage" );
        if ( u != null ) {
            // input_tokens counts only the uncached part of the prompt.
            usage = new TokenUsage( intOf( u, "input_tokens" ), intOf( u, "output_tokens" ),
                    intOf( u, "cache_read_input_tokens" ), intOf( u, "cache_creation_input_tokens" ) );
        }
        return new ToolChatResponse( text.toString(), calls, stopReason, usage );
    }

    /** The int value of a key, or 0 when the key is missing or JSON null. */
    static int intOf( JsonObject o, String key ) {
        JsonElement el = o.get( key );
        // A value that is present but not numeric throws from getAsInt.
        return el == null || el.isJsonNull() ? 0 : el.getAsInt();
    }
}
