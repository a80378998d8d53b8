package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.pack.PackCommand;
import com.cyteto.helios.stubs.ModelServerStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path dir;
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

  private int ingest( String site, String... more ) throws Exception {
    String[] args = new String[ more.length + 4 ];
    args[ 0 ] = site;
    args[ 1 ] = "-w=" + dir.resolve( "work" );
    args[ 2 ] = "-d=" + dir.resolve( "data" );
    args[ 3 ] = "--config.embeddingUrl=http://127.0.0.1:" + stub.getPort() + "/api/embed";
    System.arraycopy( more, 0, args, 4, more.length );
    return run( new IngestCommand(), args );
  }

  @Test
  void ingestRunsThePipelineWithAndWithoutSummaries() throws Exception {
    String site = site( "demo", "  summarizer-llm-server: summarizer.llmserver\n" );
    Path texts = dir.resolve( "work/demo/texts" );
    assertEquals( 0, ingest( site ) );
    assertTrue( Files.exists( texts.resolve( "_summary_reset.txt" ) ) );
    assertTrue( Files.exists( texts.resolve( "_site_summary.txt" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/demo/vocab.json" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/demo/jvector" ) ) );
    // a rerun does not summarise the site summary
    assertEquals( 0, ingest( site ) );
    assertFalse( Files.exists( texts.resolve( "_summary__site_summary.txt" ) ) );

    // no summarizer-llm-server: summaries are skipped, the rest runs
    assertEquals( 0, ingest( site( "plain", "" ) ) );
    assertFalse( Files.exists( dir.resolve( "work/plain/texts/_site_summary.txt" ) ) );
    assertTrue( Files.exists( dir.resolve( "data/plain/jvector" ) ) );

    // one source that does not exist: partial failure
    String part = site( "part", "" ).toString();
    Files.writeString( Path.of( part ), Files.readString( Path.of( part ) ) + "    - url: " + dir.resolve( "missing" ) + "\n" );
    assertEquals( 1, ingest( part, "--no-summarize" ) );
  }

  /** Runs a command the way Main does (Main still misses classes of other issues). */
  private static int run( BaseCommand command, String... args ) throws Exception {
    CommandLine cmd = command.parseArguments( args, command.createOptions() );
    return command.execute( args, new HeliosDeveloperConfig(), cmd );
  }

  @Test
  void configOverridesAndDirOptionsAreApplied() throws Exception {
    Path site = Files.writeString( dir.resolve( "s.site" ), "name: s\n" );
    Path work = Files.createDirectories( dir.resolve( "work/s/texts" ) );
    Path data = Files.createDirectories( dir.resolve( "data/s" ) );
    Files.writeString( data.resolve( "vocab.json" ), "{}" );

    // pack reads the data dir from the config, so it only finds the data when -d was applied
    assertEquals( 0, run( new PackCommand(), site.toString(), dir.resolve( "s.helios" ).toString(),
        "-d", dir.resolve( "data" ).toString() ) );
    assertTrue( Files.exists( dir.resolve( "s.helios" ) ) );

    assertEquals( 0, run( new CleanCommand(), site.toString(), "--all",
        "--config.tempDir=" + dir.resolve( "work" ), "-d", dir.resolve( "data" ).toString() ) );
    assertFalse( Files.exists( work.getParent() ) );
    assertFalse( Files.exists( data ) );
  }
}
