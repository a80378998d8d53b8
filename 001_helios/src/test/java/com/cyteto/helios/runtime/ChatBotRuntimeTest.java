/*
 * Builds a pack as a jar holding a site file whose chat names an llm-server file, and puts that
 * file beside the jar. The test then checks that the runtime loads the model named there.
 */
package com.cyteto.helios.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatBotRuntimeTest {

  /** The llm-server file a pack names lies beside the archive, also once the pack is unpacked. */
  @Test
  void resolvesTheLlmServerFileBesideThePacks( @TempDir Path dir ) throws Exception {
    // The llm-server file lies in the packs folder, not inside the archive.
    Path packs = Files.createDirectories( dir.resolve( "packs" ) );
    Files.writeString( packs.resolve( "llm.yaml" ), "llm-server:\n  protocol: openai\n  url: http://127.0.0.1:1/v1/chat/completions\n  model: m\n" );
    try( JarOutputStream jar = new JarOutputStream( Files.newOutputStream( packs.resolve( "manual.helios" ) ) ) ) {
      jar.putNextEntry( new JarEntry( "this.site" ) );
      jar.write( "name: demo\nchat:\n  use-rag: false\n  llm-server: llm.yaml\n".getBytes( StandardCharsets.UTF_8 ) );
    }
    ChatBotRuntime runtime = new ChatBotRuntime();
    runtime.initialize( packs.toFile(), dir.resolve( "data" ).toFile() );

    // The site is found under the archive's file name, manual, while its name field says demo.
    assertEquals( "m", runtime.getSiteConfig( "manual" ).getChat().getSimpleChatServer().getModel() );
  }
}
