package com.cyteto.helios.api;

import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.TokenUsage;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatClient;
import com.cyteto.helios.llmclient.ToolChatMessage;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolDefinition;
import com.cyteto.helios.llmclient.ToolResult;
import com.cyteto.helios.site.ToolConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * The agent's tool loop for tool-protocol native: the tools go to the model as API tool
 * definitions, and the model's tool calls come back as structured calls.
 */
class NativeToolLoop {

    /** What the loop reports to its caller while it runs. */
    interface Listener {
        void beforeLlmCall( int call ) throws StopProgressException;

        void onLlmCall( String label, String systemPrompt, List<ToolChatMessage> messages,
                        List<ToolDefinition> definitions, ToolChatResponse response, long answerMs );

        void onToolCall( String toolName ) throws StopProgressException;
    }

    /** The summed token usage, and the model's final text (null when the rounds ran out). */
    static final class Result {
        final TokenUsage usage;
        final String finalText;

        Result( TokenUsage usage, String finalText ) {
            this.usage = usage;
            this.finalText = finalText;
        }
    }

    private final ToolChatClient client;
    private final List<Tool> tools;
    private final Map<String, ToolConfig> toolDocs;
    private final int maxRounds;

    NativeToolLoop( ToolChatClient client, List<Tool> tools, Map<String, ToolConfig> toolDocs, int maxRounds ) {
        this.client = client;
        this.tools = tools;
        this.toolDocs = toolDocs;
        this.maxRounds = maxRounds;
    }

    /**
     * Asks the model up to maxRounds times; each tool call it makes runs through the executor,
     * whose text goes back to the model as the call's result.
     *
     * @param documentedTools tools whose site instructions are added to their definitions
     * @param executor        runs one call (tool name, parameters) and returns its result text
     */
    Result run( Supplier<String> systemPrompt, List<Message> history, String userQuestion,
                List<String> documentedTools, BiFunction<String, Map<String, String>, String> executor,
                Listener listener ) throws IOException, StopProgressException {
        List<ToolDefinition> definitions = definitions( documentedTools );
        List<ToolChatMessage> messages = new ArrayList<>();
        for ( Message message : history ) {
            messages.add( message.getRole() == Message.Role.USER
                    ? ToolChatMessage.user( message.getContent() )
                    : ToolChatMessage.assistant( message.getContent(), null ) );
        }
        messages.add( ToolChatMessage.user( userQuestion ) );

        TokenUsage usage = null;
        for ( int round = 1; round <= maxRounds; round++ ) {
            listener.beforeLlmCall( round );
            // The prompt is built anew each round, as tools may have changed the context.
            String system = systemPrompt.get();
            long start = System.currentTimeMillis();
            ToolChatResponse response = client.chat( system, messages, definitions );
            listener.onLlmCall( "native-tool-" + round, system, new ArrayList<>( messages ), definitions, response,
                    System.currentTimeMillis() - start );
            usage = usage == null ? response.getTokenUsage() : usage.add( response.getTokenUsage() );
            if ( !response.hasToolCalls() ) {
                return new Result( usage, response.getText().isBlank() ? null : response.getText() );
            }
            messages.add( response.toMessage() );
            List<ToolResult> results = new ArrayList<>();
            for ( ToolCall call : response.getToolCalls() ) {
                listener.onToolCall( call.getName() );
                if ( call.getArguments() == null ) {
                    results.add( ToolResult.error( call.getId(), "the arguments are no JSON object: " + call.getRawArguments() ) );
                    continue;
                }
                String text = executor.apply( call.getName(), parameters( call.getArguments() ) ).trim();
                // The error flag carries the failure, so the "Error:" prefix is not repeated.
                results.add( text.startsWith( AgentConversation.TOOL_ERROR_PREFIX )
                        ? ToolResult.error( call.getId(), text.substring( AgentConversation.TOOL_ERROR_PREFIX.length() ).trim() )
                        : ToolResult.success( call.getId(), text ) );
            }
            messages.add( ToolChatMessage.toolResults( results ) );
        }
        return new Result( usage, null );
    }

    /** One definition per tool but done: the model finishes with plain text instead. */
    private List<ToolDefinition> definitions( List<String> documentedTools ) {
        List<ToolDefinition> definitions = new ArrayList<>();
        for ( Tool tool : tools ) {
            if ( "done".equals( tool.getName() ) ) {
                continue;
            }
            ToolConfig doc = toolDocs.get( tool.getName() );
            String description = doc != null && doc.getDescription() != null && !doc.getDescription().isBlank()
                    ? doc.getDescription() : tool.getDescription();
            if ( documentedTools.contains( tool.getName() ) ) {
                description += "\n\n" + AgentConversation.toolInstructions( tool, toolDocs );
            }
            JsonObject properties = new JsonObject();
            for ( ToolParam param : tool.getParameters() ) {
                JsonObject property = schema( param.getType() );
                property.addProperty( "description", param.getDescription() );
                properties.add( param.getName(), property );
            }
            JsonObject schema = new JsonObject();
            schema.addProperty( "type", "object" );
            schema.add( "properties", properties );
            definitions.add( new ToolDefinition( tool.getName(), description.trim(), schema ) );
        }
        return definitions;
    }

    private static JsonObject schema( ToolParamType type ) {
        JsonObject schema = new JsonObject();
        switch ( type ) {
            case NUMBER -> schema.addProperty( "type", "number" );
            case BOOLEAN -> schema.addProperty( "type", "boolean" );
            case LIST_OF_STRINGS -> {
                schema.addProperty( "type", "array" );
                JsonObject items = new JsonObject();
                items.addProperty( "type", "string" );
                schema.add( "items", items );
            }
            case DATE, TIME, DATE_TIME -> {
                schema.addProperty( "type", "string" );
                schema.addProperty( "format", type == ToolParamType.DATE ? "date" : type == ToolParamType.TIME ? "time" : "date-time" );
            }
            default -> schema.addProperty( "type", "string" );
        }
        return schema;
    }

    /** The call's arguments as the string parameters tools take; a list becomes "a, b". */
    private static Map<String, String> parameters( JsonObject arguments ) {
        Map<String, String> params = new LinkedHashMap<>();
        for ( Map.Entry<String, JsonElement> entry : arguments.entrySet() ) {
            JsonElement value = entry.getValue();
            if ( value.isJsonArray() ) {
                List<String> items = new ArrayList<>();
                value.getAsJsonArray().forEach( item -> items.add( item.isJsonPrimitive() ? item.getAsString() : item.toString() ) );
                params.put( entry.getKey(), String.join( ", ", items ) );
            }
            else if ( value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ) {
                // A whole number stays one: 4711.0 is passed on as "4711".
                params.put( entry.getKey(), value.getAsBigDecimal().stripTrailingZeros().toPlainString() );
            }
            else if ( !value.isJsonNull() ) {
                params.put( entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString() );
            }
        }
        return params;
    }

    /** The messages as text, for the request log. */
    static String render( List<ToolChatMessage> messages ) {
        StringBuilder sb = new StringBuilder();
        for ( ToolChatMessage message : messages ) {
            sb.append( "[" ).append( message.getRole().name().toLowerCase() ).append( "] " ).append( message.getText() ).append( "\n" );
            for ( ToolCall call : message.getToolCalls() ) {
                sb.append( "  call " ).append( call.getId() ).append( ": " ).append( call ).append( "\n" );
            }
            for ( ToolResult result : message.getToolResults() ) {
                sb.append( "  result " ).append( result.getToolCallId() ).append( result.isError() ? " (error): " : ": " )
                        .append( result.getContent() ).append( "\n" );
            }
            sb.append( "\n" );
        }
        return sb.toString();
    }

    /** The response as text, for the response log. */
    static String render( ToolChatResponse response ) {
        StringBuilder sb = new StringBuilder( response.getText() );
        for ( ToolCall call : response.getToolCalls() ) {
            sb.append( "\ncall " ).append( call.getId() ).append( ": " ).append( call );
        }
        return sb.toString();
    }
}
