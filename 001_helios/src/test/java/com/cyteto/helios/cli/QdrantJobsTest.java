package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.stubs.QdrantStub;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** import, search, ask, conversation and status with vectorDatabase=qdrant, on the Qdrant stand-in. */
class QdrantJobsTest {

  @TempDir
  static Path dir;
  static QdrantStub qdrant;

  @BeforeAll
  static void start() throws Exception {
    qdrant = QdrantStub.start( 0 );
    QueryJobsTest.ingest( dir );
    QueryJobsTest.config.setVectorDatabase( "qdrant" );
    QueryJobsTest.config.setQdrantUrl( "http://127.0.0.1:" + qdrant.getPort() );
    // without the jvector store a query that missed Qdrant would fail
    FileUtils.deleteDirectory( dir.resolve( "data/demo/jvector" ).toFile() );
    assertEquals( "0", run( new ImportCommand(), "" )[ 0 ] );
  }

  @AfterAll
  static void stop() {
    qdrant.stop();
    QueryJobsTest.stop();
  }

  /** Runs a command on the site with the given stdin. */
  private static String[] run( BaseCommand command, String stdin, String... args ) throws Exception {
    String[] all = new String[ args.length + 1 ];
    all[ 0 ] = QueryJobsTest.site;
    System.arraycopy( args, 0, all, 1, args.length );
    return QueryJobsTest.run( command, stdin, all );
  }

  @Test
  void searchAskAndConversationRunOnQdrant() throws Exception {
    String[] hybrid = run( new SearchCommand(), "", "reset", "power", "button", "-n", "2" );
    assertEquals( "0", hybrid[ 0 ], hybrid[ 1 ] );
    assertTrue( hybrid[ 1 ].matches( "(?s).*Result 1:\n  Score: \\S+\n  Score \\(dense\\): +\\S+\n  Score \\(sparse\\): \\d.*" ), hybrid[ 1 ] );
    assertTrue( hybrid[ 1 ].contains( "Text: The appliance is reset by holding the power button" ), hybrid[ 1 ] );
    String[] dense = run( new SearchCommand(), "", "reset", "--dense-only" );
    assertTrue( dense[ 1 ].contains( "Mode: Dense only" ) && dense[ 1 ].contains( "Source: https://docs.example/reset" ), dense[ 1 ] );

    String[] ask = run( new QuestionCommand(), "", "How", "is", "the", "appliance", "reset?" );
    assertEquals( "0", ask[ 0 ], ask[ 1 ] );
    assertTrue( ask[ 1 ].contains( "The appliance is reset by holding the power button for ten seconds." ), ask[ 1 ] );
    String[] conv = run( new ConversationCommand(), "How is the appliance reset?\n/quit\n" );
    assertTrue( conv[ 1 ].contains( "Assistant:\n----------------------------------------\n"
        + "The appliance is reset by holding the power button for ten seconds." ), conv[ 1 ] );

    assertTrue( QueryJobsTest.run( new StatusCommand(), "" )[ 1 ].contains( "Qdrant URL: http://127.0.0.1:" + qdrant.getPort() ) );
  }
}
