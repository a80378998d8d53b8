package com.cyteto.helios.llmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.stubs.ModelServerStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ToolChatClientTest {

    private static ModelServerStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = ModelServerStub.start( 0 );
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    private static LlmClientConfig config( LlmProtocol protocol, String path ) {
        LlmClientConfig config = new LlmClientConfig();
        config.setProtocol( protocol );
        config.setUrl( "http://127.0.0.1:" + stub.getPort() + path );
        config.setModel( "m1" );
        config.setApiKey( "k1" );
        return config;
    }

    @ParameterizedTest
    @EnumSource( value = LlmProtocol.class, names = { "OPENAI", "CLAUDE" } )
    void toolCallAndItsResultMakeTheRoundTrip( LlmProtocol protocol ) throws Exception {
        ToolChatClient client = LlmClientFactory.createToolClient(
                config( protocol, protocol == LlmProtocol.CLAUDE ? "/v1/messages" : "/v1/chat/completions" ) );
        // The schema types limit as an integer.
        List<ToolDefinition> tools = List.of( new ToolDefinition( "read_file", "Reads a file",
                JsonParser.parseString( "{\"type\":\"object\",\"properties\":{\"limit\":{\"type\":\"integer\"}}}" )
                        .getAsJsonObject() ) );
        List<ToolChatMessage> messages = new ArrayList<>();
        // The quoted value holds a space, which must survive into the path argument.
        messages.add( ToolChatMessage.user( "please read_file path=\"my notes.txt\" limit=3" ) );

        ToolChatResponse call = client.chat( "You help.", messages, tools );
        assertEquals( ToolChatResponse.StopReason.TOOL_USE, call.getStopReason() );
        JsonObject args = call.getToolCalls().get( 0 ).getArguments();
        assertEquals( "my notes.txt", args.get( "path" ).getAsString() );
        // limit arrives as a JSON number, matching its integer type in the schema.
        assertEquals( 3, args.get( "limit" ).getAsJsonPrimitive().getAsNumber().intValue() );

        // The assistant's tool call goes into the history before its result, so the model sees
        // which call the result answers.
        messages.add( call.toMessage() );
        messages.add( ToolChatMessage.toolResults( List.of(
                ToolResult.error( call.getToolCalls().get( 0 ).getId(), "no such file" ) ) ) );
        ToolChatResponse answer = client.chat( "You help.", messages, tools );
        assertEquals( ToolChatResponse.StopReason.END_TURN, answer.getStopReason() );
        // The closing answer carries the tool's error text, and usage reports input tokens.
        assertTrue( answer.getText().contains( "no such file" ), answer.getText() );
        assertTrue( answer.getTokenUsage().getInputTokens() > 0 );
    }

    @Test
    void answerWithoutChoicesIsAnIOException() {
        // The embed endpoint answers, but not with a chat completion.
        LlmClient client = LlmClientFactory.create( config( LlmProtocol.OPENAI, "/api/embed" ) );
        IOException e = assertThrows( IOException.class, () -> client.chat( "", "hello" ) );
        assertTrue( e.getMessage().startsWith( "Malformed response" ), e.getMessage() );
    }
}
