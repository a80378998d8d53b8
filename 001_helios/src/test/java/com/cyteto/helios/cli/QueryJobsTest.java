package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.stubs.ModelServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** search, ask and conversation on a site ingested through chunk, vocab, embed and import. */
class QueryJobsTest {

  static ModelServerStub stub;
  @TempDir
  static Path dir;
  /** The folder of the ingested site: this class's temp dir, or AgentJobsTest's. */
  static Path siteDir;
  /**
   * Path of the demo site file as returned by writeSite, passed as the first argument after the
   * stage or command name.
   */
  static String site;

  @BeforeAll
  static void start() throws Exception {
    ingest( dir );
  }

  /** Starts the model stand-in and ingests the demo site under dir. */
  static void ingest( Path dir ) throws Exception {
    stub = ModelServerStub.start( 0 );
    siteDir = dir;
    site = writeSite( dir, "demo", "" );
    // The documents go under work/demo/texts, inside the work dir that run passes with -w.
    Path texts = Files.createDirectories( dir.resolve( "work/demo/texts" ) );
    Files.writeString( texts.resolve( "reset.txt" ), "The appliance is reset by holding the power button for ten seconds.\n\n"
        + "The fan turns faster when the case gets warm.\n" );
    StringBuilder steps = new StringBuilder();
    // Twelve short paragraphs, one per step. With maxChunkTokens=20 from run they give the many
    // install chunks that the -n tests rely on.
    for ( int i = 1; i <= 12; i++ ) {
      steps.append( "Installation step " ).append( i ).append( " of the appliance: turn screw number " ).append( i ).append( ".\n\n" );
    }
    Files.writeString( texts.resolve( "install.txt" ), steps );
    // Maps each text file name to the URL that search and ask print as its source.
    Files.writeString( texts.resolve( "sources-mapping.properties" ),
        "reset.txt=https://docs.example/reset\ninstall.txt=https://docs.example/install\n" );
    // Each stage needs the output of the one before, and a non-zero exit code stops the setup at
    // that stage.
    for ( String stage : List.of( "chunk", "vocab", "embed", "import" ) ) {
      assertEquals( "0", run( "", stage, site )[ 0 ] );
    }
  }

  @AfterAll
  static void stop() {
    stub.stop();
  }

  /** A site file with its llm-server file beside it; chat holds extra lines of the chat section. */
  static String writeSite( Path dir, String name, String chat ) throws Exception {
    Files.writeString( dir.resolve( "model.llmserver" ), "llm-server:\n  protocol: openai\n  url: http://127.0.0.1:"
        + stub.getPort() + "/v1/chat/completions\n  model: m1\n" );
    // Returns the site file path as a string. chat is appended after the llm-server line, so its
    // lines must be indented two spaces to stay in the chat section.
    return Files.writeString( dir.resolve( name + ".site" ), "name: " + name + "\ntitle: Demo handbook\n"
        + "chat:\n  llm-server: model.llmserver\n" + chat ).toString();
  }

  /** Runs helios with the work and data dirs under siteDir and the model stand-in; returns the exit code and the log. */
  static String[] run( String stdin, String... args ) {
    List<String> all = new ArrayList<>( List.of( args ) );
    all.addAll( List.of( "-w=" + siteDir.resolve( "work" ), "-d=" + siteDir.resolve( "data" ), "--config.maxChunkTokens=20",
        "--config.overlapTokens=0", "--config.embeddingUrl=http://127.0.0.1:" + stub.getPort() + "/api/embed" ) );
    return Helios.run( stdin, all.toArray( String[]::new ) );
  }

  @Test
  void searchShowsDenseAndSparseScoresAndHonoursLimitAndDenseOnly() throws Exception {
    // Each query word is a separate argument after the site, and -n 2 caps the result count.
    String[] hybrid = run( "", "search", site, "reset", "power", "button", "-n", "2" );
    assertEquals( "0", hybrid[ 0 ] );
    assertTrue( hybrid[ 1 ].contains( "Found 2 results:" ), hybrid[ 1 ] );
    // In hybrid mode each result shows a combined score followed by its dense and sparse parts,
    // and the sparse part must begin with a digit.
    assertTrue( hybrid[ 1 ].matches( "(?s).*Result 1:\n  Score: \\S+\n  Score \\(dense\\): +\\S+\n  Score \\(sparse\\): \\d.*" ), hybrid[ 1 ] );
    assertTrue( hybrid[ 1 ].contains( "Text: The appliance is reset by holding the power button" ), hybrid[ 1 ] );

    String[] dense = run( "", "search", site, "reset", "--dense-only" );
    // Dense-only mode names itself and prints no per-part scores.
    assertTrue( dense[ 1 ].contains( "Mode: Dense only" ) && !dense[ 1 ].contains( "Score (dense)" ), dense[ 1 ] );
    assertTrue( dense[ 1 ].contains( "Source: https://docs.example/reset" ), dense[ 1 ] );

    // Without vocab.json the default hybrid mode falls back to dense search.
    Path vocab = dir.resolve( "data/demo/vocab.json" );
    // Moving the file aside, rather than deleting it, lets the finally block put it back so later
    // tests still find the vocab.
    Files.move( vocab, dir.resolve( "vocab.json" ) );
    try {
      String[] noVocab = run( "", "search", site, "fan" );
      assertEquals( "0", noVocab[ 0 ] );
      assertTrue( noVocab[ 1 ].contains( "using dense search" ) && noVocab[ 1 ].contains( "The fan turns faster" ), noVocab[ 1 ] );
    } finally {
      Files.move( dir.resolve( "vocab.json" ), vocab );
    }
  }

  @Test
  void searchTokenisesTheQueryWithTheConfiguredLanguage() throws Exception {
    // "the" is an English stopword but a term of a German site: its query must keep it too.
    String german = writeSite( dir, "german", "" );
    Files.createDirectories( dir.resolve( "work/german/texts" ) );
    Files.writeString( dir.resolve( "work/german/texts/band.txt" ), "Die Band the Who spielt heute.\n" );
    for ( String stage : List.of( "chunk", "vocab", "embed", "import" ) ) {
      // The language option goes to every stage as well as to search, so chunking, vocab building
      // and query tokenising use the same rules.
      assertEquals( "0", run( "", stage, german, "--config.language=de" )[ 0 ] );
    }
    String[] search = run( "", "search", german, "the", "--config.language=de" );
    // A sparse score shows that "the" survived as a query term and met the indexed term.
    assertTrue( search[ 1 ].matches( "(?s).*Score \\(sparse\\): \\d.*" ), search[ 1 ] );
  }

  @Test
  void askQuotesTheRightChunkWithItsSourceInDocumentOrder() throws Exception {
    // The question mark stays attached to the last word.
    String[] ask = run( "", "ask", site, "How", "is", "the", "appliance", "reset?", "-n", "12" );
    assertEquals( "0", ask[ 0 ] );
    assertTrue( ask[ 1 ].contains( "Answer:\n========================================\n"
        + "The appliance is reset by holding the power button for ten seconds." ), ask[ 1 ] );
    // Sources are listed one per line, indented and dashed, by their mapped URL.
    assertTrue( ask[ 1 ].contains( "  - https://docs.example/reset" ), ask[ 1 ] );
    // -n 12 takes the whole install document into the context, chunk 2 before chunk 10.
    String prompt = Files.readString( dir.resolve( "work/demo/llm-question.txt" ) );
    assertTrue( prompt.indexOf( "screw number 2." ) < prompt.indexOf( "screw number 10." ), prompt );
  }

  @Test
  void askAppendsAnAttachmentAndWarnsAboutAMissingOne() throws Exception {
    Path note = Files.writeString( dir.resolve( "note.txt" ), "Orange is the colour of the status light." );
    // Two -f options: one readable file and one that does not exist.
    String[] ask = run( "", "ask", site, "Which colour has the status light?",
        "-f", note.toString(), "-f", dir.resolve( "missing.txt" ).toString() );
    // A missing attachment only warns, and the command still exits 0.
    assertEquals( "0", ask[ 0 ] );
    assertTrue( ask[ 1 ].contains( "Warning: Attachment not found or not readable: " + dir.resolve( "missing.txt" ) ), ask[ 1 ] );
    String prompt = Files.readString( dir.resolve( "work/demo/llm-question.txt" ) );
    // A readable attachment is added to the prompt under a header that shows its file name, not
    // its full path.
    assertTrue( prompt.contains( "--- Attachment: note.txt ---\nOrange is the colour of the status light." ), prompt );
  }

  @Test
  void askWithoutRagAnswersFromTheDomainKnowledge() throws Exception {
    // This site turns retrieval off and supplies domain knowledge in its chat section. It is never
    // ingested.
    String noRag = writeSite( dir, "norag", "  use-rag: false\n  domain-knowledge: Support calls are answered on weekdays.\n" );
    String[] ask = run( "", "ask", noRag, "When", "are", "support", "calls", "answered?" );
    assertEquals( "0", ask[ 0 ] );
    assertTrue( ask[ 1 ].contains( "Support calls are answered on weekdays." ), ask[ 1 ] );
    // Without retrieval the output lists no sources.
    assertFalse( ask[ 1 ].contains( "Sources:" ), ask[ 1 ] );
  }

  @Test
  void conversationRewritesTheFollowUpAndKeepsAHistory() throws Exception {
    // Stdin feeds the interactive loop one line at a time: two questions, then history, clear,
    // history again and quit.
    String[] conv = run( "How is the appliance reset?\nAnd what about the fan?\n/history\n/clear\n/history\n/quit\n", "conversation", site );
    assertEquals( "0", conv[ 0 ] );
    assertTrue( conv[ 1 ].contains( "Assistant:\n----------------------------------------\n"
        + "The appliance is reset by holding the power button for ten seconds." ), conv[ 1 ] );
    // The second question is a follow-up, and its answer draws on the fan paragraph.
    assertTrue( conv[ 1 ].contains( "The fan turns faster when the case gets warm." ), conv[ 1 ] );
    assertTrue( conv[ 1 ].contains( "[USER] How is the appliance reset?" ), conv[ 1 ] );
    // After /clear, the next /history finds nothing.
    assertTrue( conv[ 1 ].contains( "Conversation history cleared.\n\n\nNo conversation history yet." ), conv[ 1 ] );
    String log = Files.readString( dir.resolve( "work/demo/llm-question.txt" ) );
    // The logged prompt carries the follow-up rewritten for search under its own header.
    assertTrue( log.contains( "=== USER QUESTION (rewritten for search) ===" ), log );
  }

  @Test
  void conversationTakesTheContextSizeOption() throws Exception {
    // -n 1: one hit and one neighbour on each side, so the install document stays out of the context.
    assertEquals( "0", run( "How is the appliance reset?\n/quit\n", "conversation", site, "-n", "1" )[ 0 ] );
    String prompt = Files.readString( dir.resolve( "work/demo/llm-question.txt" ) );
    assertTrue( prompt.contains( "reset by holding the power button" ) && !prompt.contains( "Installation step" ), prompt );
  }
}
