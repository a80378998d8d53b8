/*
 * Translates between the protocol-neutral message, tool and call types and chat-completions JSON,
 * and keeps no state of its own. buildRequest flattens the history in order. Assistant turns
 * become assistant messages with tool_calls, and user turns become tool-role results followed by
 * an optional user message. parseResponse reads the first choice back into text, ToolCall objects,
 * a stop reason and token counts. parseCall gives each returned call an id that a later tool
 * result can refer to.
 */
package com.cyteto.helios.llmclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared request-body builder and response parser for the OpenAI chat-completions API and
 * wire-compatible servers. Tool call arguments travel as a JSON-encoded string, and tool
 * results become dedicated "tool" role messages.
 */
class OpenAiToolCodec {

    private OpenAiToolCodec() {
    }

    /**
     * Builds a chat-completions request body. A system prompt becomes a leading system message.
     */
    static JsonObject buildRequest( String model, int maxTokens, String systemPrompt,
                                     List<ToolChatMessage> messages, List<ToolDefinition> tools ) {
        JsonArray msgArray = new JsonArray();

        if ( systemPrompt != null && !systemPrompt.isEmpty() ) {
            JsonObject sys = new JsonObject();
            sys.addProperty( "role", "system" );
            sys.addProperty( "content", systemPrompt );
            msgArray.add( sys );
        }

        for ( ToolChatMessage msg : messages ) {
            if ( msg.getRole() == ToolChatMessage.Role.ASSISTANT ) {
                JsonObject m = new JsonObject();
                m.addProperty( "role", "assistant" );
                // An assistant turn with empty text and one tool call sends "content": null. A
                // turn with text "Checking" plus calls sends that string alongside tool_calls.
                if ( msg.getText().isEmpty() && !msg.getToolCalls().isEmpty() ) {
                    m.add( "content", null );
                } else {
                    m.addProperty( "content", msg.getText() );
                }
                if ( !msg.getToolCalls().isEmpty() ) {
                    JsonArray calls = new JsonArray();
                    for ( ToolCall call : msg.getToolCalls() ) {
                        JsonObject fn = new JsonObject();
                        fn.addProperty( "name", call.getName() );
                        // Calls whose raw arguments are null are resent as an empty object string.
                        fn.addProperty( "arguments",
                                call.getRawArguments() != null ? call.getRawArguments() : "{}" );
                        JsonObject c = new JsonObject();
                        c.addProperty( "id", call.getId() );
                        c.addProperty( "type", "function" );
                        c.add( "function", fn );
                        calls.add( c );
                    }
                    m.add( "tool_calls", calls );
                }
                msgArray.add( m );
            } else {
                // one "tool" message per result; errors are prefixed with "ERROR: "
                for ( ToolResult result : msg.getToolResults() ) {
                    JsonObject m = new JsonObject();
                    m.addProperty( "role", "tool" );
                    m.addProperty( "tool_call_id", result.getToolCallId() );
                    m.addProperty( "content", result.isError()
                            ? "ERROR: " + result.getContent() : result.getContent() );
                    msgArray.add( m );
                }
                // Tool messages come first. A user message follows only when there is text, or
                // when there are no results at all. For example, toolResults(...) emits only tool
                // messages, while user("") still emits an empty user message.
                if ( !msg.getText().isEmpty() || msg.getToolResults().isEmpty() ) {
                    JsonObject m = new JsonObject();
                    m.addProperty( "role", "user" );
                    m.addProperty( "content", msg.getText() );
                    msgArray.add( m );
                }
            }
        }

        JsonObject body = new JsonObject();
        body.addProperty( "model", model );
        body.add( "messages", msgArray );

        if ( tools != null && !tools.isEmpty() ) {
            JsonArray toolArray = new JsonArray();
            for ( ToolDefinition tool : tools ) {
                JsonObject fn = new JsonObject();
                fn.addProperty( "name", tool.getName() );
                fn.addProperty( "description", tool.getDescription() );
                // The tool's input schema is placed as the function's parameters object without
                // changes.
                fn.add( "parameters", tool.getInputSchema() );
                JsonObject t = new JsonObject();
                t.addProperty( "type", "function" );
                t.add( "function", fn );
                toolArray.add( t );
            }
            body.add( "tools", toolArray );
        }

        // Streaming is disabled so that parseResponse receives one complete JSON object.
        body.addProperty( "stream", false );
        body.addProperty( "max_tokens", maxTokens );
        return body;
    }

    static ToolChatResponse parseResponse( JsonObject response ) {
        JsonArray choices = response.getAsJsonArray( "choices" );
        // A missing or empty choices array raises JsonParseException with the whole response in
        // its message.
        if ( choices == null || choices.size() == 0 ) {
            throw new JsonParseException( "No choices in LLM response: " + response );
        }

        // Only the first choice is read. If it has no message, text stays empty and no calls are
        // returned.
        JsonObject choice = choices.get( 0 ).getAsJsonObject();
        JsonObject message = choice.getAsJsonObject( "message" );
        String text = "";
        List<ToolCall> calls = new ArrayList<>();

        if ( message != null ) {
            JsonElement contentEl = message.get( "content" );
            if ( contentEl != null && !contentEl.isJsonNull() ) {
                text = contentEl.getAsString();
            }
            JsonElement callsEl = message.get( "tool_calls" );
            if ( callsEl != null && callsEl.isJsonArray() ) {
                // The position counts from zero across the array and is used only to build
                // fallback ids in parseCall.
                int index = 0;
                for ( JsonElement el : callsEl.getAsJsonArray() ) {
                    calls.add( parseCall( el.getAsJsonObject(), index++ ) );
                }
            }
            // empty content and no tool calls: fall back to "reasoning_content" as the text
            if ( text.trim().isEmpty() && calls.isEmpty()
                    && message.has( "reasoning_content" )
                    && !message.get( "reasoning_content" ).isJsonNull() ) {
                text = message.get( "reasoning_content" ).getAsString();
            }
        }

        String finish = choice.has( "finish_reason" ) && !choice.get( "finish_reason" ).isJsonNull()
                ? choice.get( "finish_reason" ).getAsString() : "";
        ToolChatResponse.StopReason stopReason;
        // The order of checks matters. finish "length" wins even when calls are present. Calls
        // with finish "stop" give TOOL_USE. finish "tool_calls" with no parsed calls gives OTHER.
        if ( "length".equals( finish ) ) {
            stopReason = ToolChatResponse.StopReason.MAX_TOKENS;
        } else if ( !calls.isEmpty() ) {
            stopReason = ToolChatResponse.StopReason.TOOL_USE;
        } else if ( "stop".equals( finish ) ) {
            stopReason = ToolChatResponse.StopReason.END_TURN;
        } else {
            stopReason = ToolChatResponse.StopReason.OTHER;
        }

        TokenUsage usage = null;
        JsonObject u = response.getAsJsonObject( "usage" );
        if ( u != null ) {
            int cached = 0;
            JsonObject details = u.getAsJsonObject( "prompt_tokens_details" );
            if ( details != null ) {
                cached = ClaudeToolCodec.intOf( details, "cached_tokens" );
            }
            // Cached tokens are split out of the prompt count. For example, 1200 prompt tokens
            // with 1000 cached pass 200 as the first count, completion tokens second, 1000 third
            // and zero fourth.
            usage = new TokenUsage( ClaudeToolCodec.intOf( u, "prompt_tokens" ) - cached,
                    ClaudeToolCodec.intOf( u, "completion_tokens" ), cached, 0 );
        }

        return new ToolChatResponse( text, calls, stopReason, usage );
    }

    /**
     * Parses one entry of an OpenAI "tool_calls" array. The "arguments" field usually arrives as a
     * JSON-encoded string; if it cannot be parsed, the call is still returned with null arguments
     * and the raw string kept in ToolCall.getRawArguments().
     */
    private static ToolCall parseCall( JsonObject c, int index ) {
        // An id that is missing, null or empty falls back to "call_" plus the position, so the
        // third call becomes call_2.
        String id = c.has( "id" ) && !c.get( "id" ).isJsonNull() && !c.get( "id" ).getAsString().isEmpty()
                ? c.get( "id" ).getAsString() : "call_" + index;
        JsonObject fn = c.getAsJsonObject( "function" );
        String name = fn.get( "name" ).getAsString();
        JsonElement argsEl = fn.get( "arguments" );
        // Absent, null or blank arguments all become an empty object, with "{}" as the raw text.
        if ( argsEl == null || argsEl.isJsonNull() ) {
            return new ToolCall( id, name, new JsonObject(), "{}" );
        }
        // Some servers send arguments as an object rather than a string. Such an object is used
        // directly, and its serialized form becomes the raw text.
        if ( argsEl.isJsonObject() ) {
            return new ToolCall( id, name, argsEl.getAsJsonObject(), argsEl.toString() );
        }
        String raw = argsEl.getAsString();
        if ( raw.trim().isEmpty() ) {
            return new ToolCall( id, name, new JsonObject(), "{}" );
        }
        try {
            JsonElement parsed = JsonParser.parseString( raw );
            // Valid JSON that is not an object, such as [1,2], gives null arguments but keeps the
            // raw text. Malformed text such as {bad throws a JsonSyntaxException, a
            // JsonParseException subtype, and lands in the catch below with the same outcome.
            return new ToolCall( id, name, parsed.isJsonObject() ? parsed.getAsJsonObject() : null, raw );
        } catch ( JsonParseException e ) {
            return new ToolCall( id, name, null, raw );
        }
    }
}
