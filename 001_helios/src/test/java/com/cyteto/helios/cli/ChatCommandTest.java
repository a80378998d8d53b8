package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.stubs.ModelServerStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ChatCommandTest {

    private static ModelServerStub stub;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        stub = ModelServerStub.start( 0 );
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /** Runs llmchat as Main does, with the given lines as stdin; returns the exit code and the log. */
    private String[] llmchat( String stdin, String server ) throws Exception {
        Path file = dir.resolve( "s.llmserver" );
        Files.writeString( file, "llm-server:\n  provider: stub\n  model: m1\n  "
                + server.replace( "PORT", String.valueOf( stub.getPort() ) ).replace( ";", "\n  " ) + "\n" );
        return QueryJobsTest.run( new HeliosDeveloperConfig(), ChatCommand::new, stdin, file.toString() );
    }

    @ParameterizedTest
    @ValueSource( strings = {
            "protocol: openai;url: http://127.0.0.1:PORT/v1/chat/completions",
            "protocol: azure;url: http://127.0.0.1:PORT/openai/deployments/d1/chat/completions;api-version: 2024-10-21;api-key: k1",
            "protocol: claude;url: http://127.0.0.1:PORT/v1/messages;api-key: k1" } )
    void chatSendsTheHistoryWithTheNextQuestion( String server ) throws Exception {
        String[] result = llmchat( "My name is Bob\nWhat is my name?\n/history\n/quit\n", server );

        assertEquals( "0", result[0] );
        // The stand-in answers with the line of the context that shares most words with the
        // question, so the first turn reached the server with the second.
        assertTrue( result[1].contains( "----------------------------------------\nMy name is Bob\n----" ), result[1] );
        assertTrue( result[1].contains( "Provider: stub | Tokens: in=" ), result[1] );
        assertTrue( result[1].contains( "[USER] What is my name?" ), result[1] );
    }

    @Test
    void failedCallIsReportedAndKeepsTheHistory() throws Exception {
        String[] result = llmchat( "hello\n/history\nbye\n", "protocol: claude;url: http://127.0.0.1:PORT/v1/messages" );

        assertEquals( "0", result[0] );
        assertTrue( result[1].contains( "Error: HTTP 401" ), result[1] );
        assertTrue( result[1].contains( "No conversation history yet." ), result[1] );
    }
}
