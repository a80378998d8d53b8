/*
 * Runs whole helios commands through Main.execute: exit codes for help and unknown commands, the
 * full ingest pipeline with and without LLM summaries, passing options from ingest to its stages,
 * packing and searching a site, cleaning its folders, and keeping site texts intact in a pack. A
 * ModelServerStub started once for the class serves both the embedding endpoint and the
 * chat-completions endpoint the summarizer file points at. The helpers site and helios write the
 * inputs and build the argument list, so each test differs only in its site and extra options.
 */
package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.pack.HeliosPackLoader;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.stubs.ModelServerStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path dir;
  /**
   * Shared by every test and started before any of them; its port goes into both the .llmserver
   * file and the --config.embeddingUrl option.
   */
  static ModelServerStub stub;

  @BeforeAll
  static void startStub() throws Exception {
    stub = ModelServerStub.start( 0 );
  }

  @AfterAll
  static void stopStub() {
    stub.stop();
  }

  /** Writes a site with the given ingestion lines over a docs folder of two texts. */
  private String site( String name, String ingestion ) throws Exception {
    // Each call writes the same two documents again into dir/docs. The ingestion text is placed
    // between "ingestion:" and "sources:", so it must be indented two spaces and end with a
    // newline; an empty string leaves ingestion with only sources.
    Files.createDirectories( dir.resolve( "docs" ) );
    Files.writeString( dir.resolve( "docs/reset.txt" ), "The Demo appliance is reset by holding the power "
        + "button for ten seconds. ".repeat( 10 ) );
    Files.writeString( dir.resolve( "docs/filter.txt" ), "The water filter of the Demo appliance is changed "
        + "every six months. ".repeat( 10 ) );
    Files.writeString( dir.resolve( "summarizer.llmserver" ), "llm-server:\n  protocol: openai\n  provider: stub\n"
        + "  model: m\n  url: http://127.0.0.1:" + stub.getPort() + "/v1/chat/completions\n" );
    return Files.writeString( dir.resolve( name + ".site" ), "name: " + name + "\ningestion:\n" + ingestion
        + "  sources:\n    - url: " + dir.resolve( "docs" ) + "\n" ).toString();
  }

  /** Runs helios with the work and data dirs in the temp dir and the embeddings from the stand-in. */
  private int helios( String command, String site, String... more ) {
    // Five fixed slots (command, site, -w, -d, embedding URL) come before the extra options copied
    // from index 5.
    String[] args = new String[ more.length + 5 ];
    args[ 0 ] = command;
    args[ 1 ] = site;
    args[ 2 ] = "-w=" + dir.resolve( "work" );
    args[ 3 ] = "-d=" + dir.resolve( "data" );
    args[ 4 ] = "--config.embeddingUrl=http://127.0.0.1:" + stub.getPort() + "/api/embed";
    System.arraycopy( more, 0, args, 5, more.length );
    return Main.execute( args );
  }

  @Test
  void commandIsRequiredAndKnown() {
    // help succeeds, while no command or an unknown command both exit with 2.
    assertEquals( 0, Main.execute( new String[] { "help" } ) );
    assertEquals( 2, Main.execute( new String[ 0 ] ) );
    assertEquals( 2, Main.execute( new String[] { "nope" } ) );
  }

  @Test
  void ingestRunsThePipelineWithAndWithoutSummaries() throws Exception {
    String site = site( "demo", "  summarizer-llm-server: summarizer.llmserver\n" );
    Path texts = dir.resolve( "work/demo/texts" );
    assertEquals( 0, helios( "ingest", site ) );
    // The summarizer writes a _summary_ file per document and one _site_summary.txt into the texts
    // folder that chunking then reads.
    assertTrue( Files.exists( texts.resolve( "_summary_reset.txt" ) ) );
    assertTrue( Files.exists( texts.resolve( "_site_summary.txt" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/demo/vocab.json" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/demo/jvector" ) ) );
    // a rerun does not summarise the site summary
    assertEquals( 0, helios( "ingest", site ) );
    assertFalse( Files.exists( texts.resolve( "_summary__site_summary.txt" ) ) );

    // no summarizer-llm-server: summaries are skipped, the rest runs
    assertEquals( 0, helios( "ingest", site( "plain", "" ) ) );
    assertFalse( Files.exists( dir.resolve( "work/plain/texts/_site_summary.txt" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/plain/jvector" ) ) );

    // one source that does not exist: partial failure
    String part = site( "part", "" );
    // The site file ends with the sources list, so appending another "- url:" item adds a second
    // source, pointing to a folder that was never created. One good source and one missing source
    // make ingest exit with 1.
    Files.writeString( Path.of( part ), Files.readString( Path.of( part ) ) + "    - url: " + dir.resolve( "missing" ) + "\n" );
    assertEquals( 1, helios( "ingest", part, "--no-summarize" ) );
  }

  @Test
  void ingestPassesTheBm25OptionsToTheEmbedStage() throws Exception {
    String site = site( "bm", "" );
    Path embedded = dir.resolve( "work/bm/chunks-embedded.jsonl" );
    // Ingest runs with BM25 options, and then embed runs alone with the same options. The
    // identical output file shows that ingest handed k1 and b on to its embed stage.
    assertEquals( 0, helios( "ingest", site, "--bm25-k1", "0.1", "--bm25-b", "0.2" ) );
    String ingested = Files.readString( embedded );
    assertEquals( 0, helios( "embed", site, "--bm25-k1", "0.1", "--bm25-b", "0.2" ) );
    assertEquals( Files.readString( embedded ), ingested );
  }

  @Test
  void packedSiteIsSearchedAndCleanRemovesTheDirs() throws Exception {
    String site = site( "s", "" );
    // --max-vocab 5 caps the vocabulary at exactly five terms, and --language de keeps the English
    // "the" as a term.
    assertEquals( 0, helios( "ingest", site, "--language", "de", "--max-vocab", "5" ) );
    VocabularyStats vocab = VocabularyStats.load( dir.resolve( "data/s/vocab.json" ).toString() );
    assertEquals( 5, vocab.getVocabularySize() );
    assertTrue( vocab.getTermId( "the" ) >= 0 ); // a stopword in English only

    // pack reads the data dir from the config, so it only finds the data when -d was applied
    String pack = dir.resolve( "s.helios" ).toString();
    assertEquals( 0, helios( "pack", site, pack ) );
    assertEquals( 0, helios( "search", pack, "power button" ) );
    // an output file of another name is written under that name
    String named = dir.resolve( "named.helios" ).toString();
    assertEquals( 0, helios( "pack", site, named ) );
    assertEquals( 0, helios( "search", named, "power button" ) );

    // No -w is given here: the work dir comes from --config.tempDir and the data dir from -d in
    // its two-argument form. --all is expected to remove both site folders.
    assertEquals( 0, Main.execute( new String[] { "clean", site, "--all",
        "--config.tempDir=" + dir.resolve( "work" ), "-d", dir.resolve( "data" ).toString() } ) );
    assertFalse( Files.exists( dir.resolve( "work/s" ) ) );
    assertFalse( Files.exists( dir.resolve( "data/s" ) ) );
  }

  /** The pack's site reads back as written: colons, hashes, quotes and line breaks included. */
  @Test
  void packKeepsTheSiteTextsAsWritten() throws Exception {
    // q is never ingested; only an empty data/q folder is made before packing.
    Files.createDirectories( dir.resolve( "data/q" ) );
    // Single quotes hide the colon and # from YAML. The double-quoted topic uses the \n and \"
    // escapes, which must come back as a real line break and plain quotes.
    String site = Files.writeString( dir.resolve( "q.site" ), "name: q\ntitle: 'Demo: handbook'\n"
        + "topic: \"resets\\n# and \\\"filters\\\"\"\nchat:\n  greeting: 'Hi: ask # anything'\n"
        + "  domain-knowledge: 'Resets: hold the power button'\n" ).toString();
    String pack = dir.resolve( "q.helios" ).toString();
    assertEquals( 0, helios( "pack", site, pack ) );
    // The pack is read back with a fresh runtime config, and the four texts are compared in one
    // list so a failure shows all of them.
    SiteConfig back = HeliosPackLoader.load( new File( pack ), new HeliosRuntimeConfig() );
    assertEquals( List.of( "Demo: handbook", "resets\n# and \"filters\"", "Hi: ask # anything", "Resets: hold the power button" ),
        List.of( back.getTitle(), back.getTopic(), back.getGreeting(), back.getDomainKnowledge() ) );
  }
}
