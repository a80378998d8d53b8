/*
 * Runs ingest, search, ask, conversation and status through Main with the Qdrant backend, against
 * a model server and a Qdrant server started once for the class. The site is ingested once in
 * setup and shared by the test. The helper main appends the backend, server URLs and work and data
 * dirs to any command, and hands stdin to Helios.run, which returns the exit code and the captured
 * log as strings.
 */
package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.stubs.ModelServerStub;
import com.cyteto.helios.stubs.QdrantStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ingest, search, ask, conversation and status through Main with vectorDatabase=qdrant, on the stand-ins. */
class QdrantJobsTest {

  @TempDir
  static Path dir;
  static ModelServerStub model;
  static QdrantStub qdrant;
  static String site;

  @BeforeAll
  static void start() throws Exception {
    model = ModelServerStub.start( 0 );
    qdrant = QdrantStub.start( 0 );
    Path docs = Files.createDirectories( dir.resolve( "docs" ) );
    Files.writeString( docs.resolve( "reset.txt" ), "The appliance is reset by holding the power button for ten seconds.\n\n"
        + "The status light then blinks green three times and the appliance restarts with its factory settings.\n\n"
        + "The fan turns faster when the case gets warm and slows down again when it has cooled.\n" );
    Files.writeString( dir.resolve( "model.llmserver" ), "llm-server:\n  protocol: openai\n  url: http://127.0.0.1:"
        + model.getPort() + "/v1/chat/completions\n  model: m1\n" );
    // create-summaries: false keeps ingest from calling the chat model; the model file is used
    // only by ask and conversation.
    site = Files.writeString( dir.resolve( "demo.site" ), "name: demo\nchat:\n  llm-server: model.llmserver\n"
        + "ingestion:\n  create-summaries: false\n  sources:\n    - url: " + docs + "\n" ).toString();
    // 20 tokens per chunk keeps the three paragraphs apart, so a search can return the fan
    // sentence on its own.
    assertEquals( "0", main( "", "ingest", site, "--config.maxChunkTokens=20" )[ 0 ] );
  }

  @AfterAll
  static void stop() {
    model.stop();
    qdrant.stop();
  }

  /** Runs Main.execute with the stand-ins' settings and the given stdin; returns the exit code and the log. */
  static String[] main( String stdin, String... args ) {
    List<String> all = new ArrayList<>( List.of( args ) );
    // The settings go after the caller's arguments, so every command, including status with no
    // site, gets the same backend and folders.
    all.addAll( List.of( "--config.vectorDatabase=qdrant", "--config.qdrantUrl=http://127.0.0.1:" + qdrant.getPort(),
        "--config.embeddingUrl=http://127.0.0.1:" + model.getPort() + "/api/embed",
        "--config.tempDir=" + dir.resolve( "work" ), "--config.dataDir=" + dir.resolve( "data" ) ) );
    return Helios.run( stdin, all.toArray( String[]::new ) );
  }

  @Test
  void searchAskAndConversationRunOnQdrant() throws Exception {
    String[] hybrid = main( "", "search", site, "reset", "power", "button", "-n", "2" );
    assertEquals( "0", hybrid[ 0 ], hybrid[ 1 ] );
    // A hybrid result must list a combined score, then a dense score, and a sparse score that
    // starts with a digit.
    assertTrue( hybrid[ 1 ].matches( "(?s).*Result 1:\n  Score: \\S+\n  Score \\(dense\\): +\\S+\n  Score \\(sparse\\): \\d.*" ), hybrid[ 1 ] );
    assertTrue( hybrid[ 1 ].contains( "Text: The appliance is reset by holding the power button" ), hybrid[ 1 ] );
    String[] dense = main( "", "search", site, "fan", "--dense-only" );
    assertTrue( dense[ 1 ].contains( "Mode: Dense only" ) && dense[ 1 ].contains( "The fan turns faster" ), dense[ 1 ] );

    String[] ask = main( "", "ask", site, "How", "is", "the", "appliance", "reset?" );
    assertEquals( "0", ask[ 0 ], ask[ 1 ] );
    assertTrue( ask[ 1 ].contains( "The appliance is reset by holding the power button for ten seconds." ), ask[ 1 ] );
    // stdin holds one question and then /quit, which ends the conversation so the call returns.
    String[] conv = main( "When does the fan turn faster?\n/quit\n", "conversation", site );
    assertTrue( conv[ 1 ].matches( "(?s).*Assistant:\n-+\n[^\n]*The fan turns faster.*" ), conv[ 1 ] );

    // status takes no site and is expected to report the Qdrant URL from the options.
    assertTrue( main( "", "status" )[ 1 ].contains( "Qdrant URL: http://127.0.0.1:" + qdrant.getPort() ) );
  }
}
