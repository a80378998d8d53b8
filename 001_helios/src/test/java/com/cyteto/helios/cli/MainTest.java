package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.pack.PackCommand;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path dir;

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
