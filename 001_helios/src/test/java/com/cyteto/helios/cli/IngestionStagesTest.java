/*
 * Drives the ingestion commands chunk, vocab, embed and import, plus status, through Main.execute
 * in a fresh temporary folder per test, and checks the files they leave behind. The helper helios
 * puts the command and the -w and -d options for dir/work and dir/data in front of the other
 * arguments. The stages then read and write under the demo subfolder that matches the site's name.
 * Each stage's input file is written by hand, so a stage is tested on its own rather than fed by
 * the stage before it; embedded builds the lines import reads.
 */
package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.stubs.ModelServerStub;
import com.cyteto.helios.util.TokenCounter;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ingestion stages chunk, vocab, embed and import, and status, run through Main. */
class IngestionStagesTest {

  /**
   * JUnit gives every test method a new empty folder, so no files carry over between tests.
   */
  @TempDir
  Path dir;
  Path work;
  Path data;
  String site;

  @BeforeEach
  void setUp() throws IOException {
    // The site below is named demo, and the stages are expected to use that name as a subfolder of
    // the work and data dirs given by -w and -d.
    work = dir.resolve( "work/demo" );
    data = dir.resolve( "data/demo" );
    Files.createDirectories( work );
    // writeString returns the path it wrote, so site holds the site file's path as the argument
    // the commands take.
    site = Files.writeString( dir.resolve( "demo.site" ), "name: demo\n" ).toString();
  }

  /** Runs helios command with the work and data dirs in dir. */
  int helios( String command, String... args ) {
    // Three fixed slots come first, then the caller's arguments copied from index 3;
    // helios("import", site, "-b", "2") gives import, -w=…/work, -d=…/data, site, -b, 2.
    String[] all = new String[ args.length + 3 ];
    all[ 0 ] = command;
    all[ 1 ] = "-w=" + dir.resolve( "work" );
    all[ 2 ] = "-d=" + dir.resolve( "data" );
    System.arraycopy( args, 0, all, 3, args.length );
    return Main.execute( all );
  }

  /** A chunk line as Embedding writes it: vector, optional sparse vector, source. */
  static String embedded( String id, int seq, String text, float[] vector, boolean sparse ) {
    // The source object starts with documentName manual.txt and lineNumber 3, which the import
    // test reads back from the payload.
    JsonObject chunk = JsonParser.parseString( "{\"source\":{\"documentName\":\"manual.txt\",\"lineNumber\":3}}" ).getAsJsonObject();
    chunk.addProperty( "id", id );
    chunk.addProperty( "text", text );
    chunk.getAsJsonObject( "source" ).addProperty( "sequenceNumber", seq );
    JsonArray dense = new JsonArray();
    for ( float v : vector ) {
      dense.add( v );
    }
    chunk.add( "embedding", dense );
    // The sparse vector has one index, equal to seq, with weight 1.0, so chunks with different seq
    // values get different indices.
    if ( sparse ) {
      chunk.add( "sparseVector", JsonParser.parseString( "{\"indices\":[" + seq + "],\"values\":[1.0]}" ) );
    }
    // The trailing newline lets several calls be joined into one JSONL file.
    return chunk + "\n";
  }

  @Test
  void chunkSplitsALongTextIntoConsecutivelyNumberedChunks() throws Exception {
    // No texts folder exists yet, and chunk is expected to exit with 2 for that.
    assertEquals( 2, helios( "chunk", site ) );
    Path texts = Files.createDirectories( work.resolve( "texts" ) );
    Files.writeString( texts.resolve( "manual.txt" ),
        "Short intro.\n\n" + "The fan of the appliance runs loudly when the filter is full. ".repeat( 12 ) );
    // A line starting with # is a properties comment; the other line maps the file name manual.txt
    // to the URL every chunk must carry as sourceUrl.
    Files.writeString( texts.resolve( "sources-mapping.properties" ), "# map\nmanual.txt=https://docs.example.org/m\n" );

    // With 30 tokens per chunk and a 5-token overlap, the repeated sentence has to split into more
    // than three chunks. Their sequenceNumber must count 0, 1, 2 … without gaps across the file.
    assertEquals( 0, helios( "chunk", site, "--config.maxChunkTokens=30", "--config.overlapTokens=5" ) );
    List<String> lines = Files.readAllLines( work.resolve( "chunks.jsonl" ) );
    assertTrue( lines.size() > 3 );
    for ( int i = 0; i < lines.size(); i++ ) {
      JsonObject source = JsonParser.parseString( lines.get( i ) ).getAsJsonObject().getAsJsonObject( "source" );
      assertEquals( i, source.get( "sequenceNumber" ).getAsInt() );
      assertEquals( "https://docs.example.org/m", source.get( "sourceUrl" ).getAsString() );
    }
  }

  @Test
  void chunkEmitsNoOverlapOnlyChunkAndKeepsTheWordsOfSplitSentencesApart() throws Exception {
    Path texts = Files.createDirectories( work.resolve( "texts" ) );
    Files.writeString( texts.resolve( "manual.txt" ), "The status light blinks amber. Then it turns green again.\n\n"
        + "Rinse the filter under warm and clean water.\n\nLift the filter out of the appliance very slowly. Dry it.\n" );

    // With 8 tokens per chunk and a 2-token overlap, a chunk holding only the carried-over overlap
    // would have 2 tokens or fewer. The loop asserts that every chunk has more than 2.
    assertEquals( 0, helios( "chunk", site, "--config.maxChunkTokens=8", "--config.overlapTokens=2" ) );
    List<String> lines = Files.readAllLines( work.resolve( "chunks.jsonl" ) );
    for ( String line : lines ) {
      assertTrue( TokenCounter.countTokens( JsonParser.parseString( line ).getAsJsonObject().get( "text" ).getAsString() ) > 2, line );
    }
    // The last chunk must hold the end of one sentence and the whole short sentence after it, with
    // the words spaced as in the text.
    assertTrue( lines.get( lines.size() - 1 ).contains( "slowly. Dry it." ) );
    // The first two tokens of "\nDry it. Then" come back as "Dry it.", so the leading line break
    // is dropped and the period stays with "it".
    assertEquals( "Dry it.", TokenCounter.getTokenSubstring( "\nDry it. Then", 0, 2 ) );
  }

  @Test
  void vocabDropsTheStopwordsOfTheChosenLanguage() throws Exception {
    Files.writeString( work.resolve( "chunks.jsonl" ), "{\"text\":\"the printer and der Drucker\"}\n" );

    // With no --language, English stopwords apply: "the" gets no term id (-1) and the German "der"
    // is kept. With de the two swap, and the second run overwrites vocab.json.
    assertEquals( 0, helios( "vocab", site ) );
    VocabularyStats english = VocabularyStats.load( data.resolve( "vocab.json" ).toString() );
    assertEquals( -1, english.getTermId( "the" ) );
    assertTrue( english.getTermId( "der" ) >= 0 );

    assertEquals( 0, helios( "vocab", site, "--language", "de" ) );
    VocabularyStats german = VocabularyStats.load( data.resolve( "vocab.json" ).toString() );
    assertTrue( german.getTermId( "the" ) >= 0 );
    assertEquals( -1, german.getTermId( "der" ) );
  }

  @Test
  void vocabKeepsGermanWordsWithUmlautsWhole() throws Exception {
    Files.writeString( work.resolve( "chunks.jsonl" ), "{\"text\":\"Für den Anzünder über die Hälfte füllen\"}\n" );

    assertEquals( 0, helios( "vocab", site, "--language", "de" ) );
    VocabularyStats german = VocabularyStats.load( data.resolve( "vocab.json" ).toString() );
    // Terms are looked up in lower case: "Anzünder" in the text must be found as "anzünder", so
    // the umlaut must not break the word.
    assertTrue( german.getTermId( "anzünder" ) >= 0 );
    assertTrue( german.getTermId( "hälfte" ) >= 0 );
    assertEquals( -1, german.getTermId( "für" ) );
    assertEquals( -1, german.getTermId( "über" ) );
  }

  @Test
  void importWritesTheJvectorFilesAndASecondImportReplacesTheCollection() throws Exception {
    Files.writeString( work.resolve( "chunks-embedded.jsonl" ),
        embedded( "a", 0, "reset", new float[] { 1, 0, 0 }, true )
            + embedded( "b", 1, "update", new float[] { 0, 1, 0 }, true )
            + embedded( "c", 2, "fan", new float[] { 0, 0, 1 }, true ) );
    // Three chunks with a batch size of 2 means the import has to span more than one batch.
    assertEquals( 0, helios( "import", site, "-b", "2" ) );

    Path collection = data.resolve( "jvector/collection" );
    assertTrue( Files.size( collection.resolve( "index.jvector" ) ) > 0 );
    // hybrid is true because every imported chunk carries a sparse vector.
    assertEquals( "{\"vectorSize\":3,\"hybrid\":true}", Files.readString( collection.resolve( "metadata.json" ) ) );
    List<String> payloads = Files.readAllLines( collection.resolve( "payloads.jsonl" ) );
    assertEquals( 3, payloads.size() );
    JsonObject payload = JsonParser.parseString( payloads.get( 0 ) ).getAsJsonObject().getAsJsonObject( "payload" );
    assertEquals( "manual.txt", payload.get( "documentName" ).getAsString() );
    assertEquals( 3, payload.get( "lineNumber" ).getAsInt() );
    // The payload keeps the source fields but not the dense vector.
    assertFalse( payload.has( "embedding" ) );
    assertEquals( 0, helios( "status", "-v" ) );

    Files.writeString( work.resolve( "chunks-embedded.jsonl" ), embedded( "d", 0, "new", new float[] { 1, 1, 0 }, true ) );
    // The second import holds one chunk and uses --dense-only. The collection must then hold only
    // that chunk, with hybrid false, rather than four chunks.
    assertEquals( 0, helios( "import", site, "--dense-only" ) );
    assertEquals( 1, Files.readAllLines( collection.resolve( "payloads.jsonl" ) ).size() );
    assertEquals( "{\"vectorSize\":3,\"hybrid\":false}", Files.readString( collection.resolve( "metadata.json" ) ) );
    // The database is opened directly over the data dir with a default developer config, to check
    // what a search sees after the replacement.
    VectorDatabase db = VectorDatabaseFactory.create( new HeliosDeveloperConfig(), data.toString() );
    JsonArray found = db.search( "collection", new double[] { 1, 0, 0 }, 5, false );
    db.close();
    assertEquals( 1, found.size() );
    assertEquals( "d", found.get( 0 ).getAsJsonObject().get( "id" ).getAsString() );
  }

  @Test
  void embedAddsDenseVectorsAndSparseOnesOnceThereIsAVocabulary() throws Exception {
    Files.writeString( work.resolve( "chunks.jsonl" ),
        "{\"id\":\"a\",\"text\":\"reset the appliance\"}\n{\"id\":\"b\",\"text\":\"update the firmware\"}\n" );
    Path output = work.resolve( "chunks-embedded.jsonl" );
    ModelServerStub server = ModelServerStub.start( 0 );
    String url = "--config.embeddingUrl=http://localhost:" + server.getPort() + "/api/embed";
    try {
      assertEquals( 0, helios( "embed", site, url ) );
      JsonObject dense = JsonParser.parseString( Files.readAllLines( output ).get( 1 ) ).getAsJsonObject();
      assertEquals( "b", dense.get( "id" ).getAsString() );
      assertEquals( ModelServerStub.DIMENSIONS, dense.getAsJsonArray( "embedding" ).size() );
      assertFalse( dense.has( "sparseVector" ) );

      assertEquals( 0, helios( "vocab", site ) );
      assertEquals( 0, helios( "embed", site, url ) );
      JsonObject hybrid = JsonParser.parseString( Files.readAllLines( output ).get( 1 ) ).getAsJsonObject();
      // After vocab runs, "update the firmware" gets a sparse vector with two indices: "update"
      // and "firmware", with the stopword "the" dropped.
      assertEquals( 2, hybrid.getAsJsonObject( "sparseVector" ).getAsJsonArray( "indices" ).size() );
    } finally {
      server.stop();
    }
    // With the model server stopped, embed is expected to exit with 2.
    assertEquals( 2, helios( "embed", site, url ) );
  }
}
