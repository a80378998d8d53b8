package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.stubs.GraphStub;
import com.cyteto.helios.util.TextNormalizer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * helios discover and helios text, run through Main, on a folder, a web site served by
 * a JDK HttpServer and a drive served by the Graph stand-in.
 */
class DiscoverTextTest {

  static final String TEXT = "The Demo appliance keeps its settings in flash memory. Holding the power button for ten "
      + "seconds resets it to factory defaults, and the status light then blinks green three times. ";

  @TempDir
  static Path dir;
  static HttpServer web;
  static GraphStub graph;
  static String site;

  @BeforeAll
  static void setUp() throws Exception {
    Path docs = Files.createDirectories( dir.resolve( "docs/drafts" ) ).getParent();
    Files.writeString( docs.resolve( "reset.txt" ), TEXT + "Cookie settings\n\n" + TEXT );
    Files.writeString( docs.resolve( "guide.md" ), "# Guide\n\n" + TEXT + "\n\n## More\n\n" + TEXT );
    Files.writeString( docs.resolve( "page.html" ), page( "Page", "" ) );
    Files.writeString( docs.resolve( "Tool.java" ), "class Tool {\n    /** " + TEXT + TEXT + " */\n    int x;\n}\n" );
    Files.writeString( docs.resolve( "short.txt" ), "Too short to keep." );
    Files.writeString( docs.resolve( "drafts/draft.txt" ), TEXT );
    Files.writeString( docs.resolve( "logo.png" ), "PNG" );
    writeOfficeFiles( docs );

    Path site = Files.createDirectories( dir.resolve( "web/guide" ) ).getParent();
    Files.writeString( site.resolve( "index.html" ), page( "Home", "<a href='guide/a.html'>A</a> <a href='b.html#top'>B</a> "
        + "<a href='private.html'>P</a> <a href='https://example.org/'>out</a>" ) );
    Files.writeString( site.resolve( "guide/a.html" ), page( "A", "<a href='../c.html'>C</a> <a href='/'>home</a>" ) );
    Files.writeString( site.resolve( "b.html" ), page( "B", "" ) );
    Files.writeString( site.resolve( "c.html" ), page( "C", "" ) );
    Files.writeString( site.resolve( "private.html" ), page( "Private", "" ) );
    web = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    web.createContext( "/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Path file = site.resolve( path.equals( "/" ) ? "index.html" : path.substring( 1 ) );
      byte[] body = Files.isRegularFile( file ) ? Files.readAllBytes( file ) : new byte[0];
      exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=UTF-8" );
      exchange.sendResponseHeaders( body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1 );
      try ( OutputStream out = exchange.getResponseBody() ) {
        out.write( body );
      }
    } );
    web.start();
    DiscoverTextTest.site = "http://127.0.0.1:" + web.getAddress().getPort();

    Path drive = Files.createDirectories( dir.resolve( "drive/reports" ) ).getParent();
    Files.writeString( drive.resolve( "notes.md" ), "# Notes\n\n" + TEXT + TEXT );
    Files.copy( docs.resolve( "prices.xlsx" ), drive.resolve( "reports/budget.xlsx" ) );
    graph = GraphStub.start( 0, drive );
    System.setProperty( "HELIOS_GRAPH_API_BASE", "http://127.0.0.1:" + graph.getPort() + "/" );
  }

  @AfterAll
  static void tearDown() {
    web.stop( 0 );
    graph.stop();
    System.clearProperty( "HELIOS_GRAPH_API_BASE" );
  }

  @Test
  void discoverFolderKeepsListedExtensionsAndLeavesOutExcludes() throws Exception {
    writeSite( "folder", "- url: " + dir.resolve( "docs" ) + "\n      file-extensions: [txt, md, html, pdf, docx, odt, xlsx, java]"
        + "\n      url-excludes: ['.*/drafts/.*']" );
    assertEquals( 0, run( "discover", "folder" ) );
    assertEquals( Set.of( "reset.txt", "guide.md", "page.html", "Tool.java", "short.txt", "manual.pdf", "letter.docx",
        "paper.odt", "prices.xlsx" ), names( sources( "folder" ) ) );
  }

  @Test
  void discoverHttpCrawlsWithinDepthAndSite() throws Exception {
    String source = "- url: " + site + "/\n      url-excludes: ['.*/private\\.html']\n      depth: ";
    writeSite( "web1", source + 1 );
    assertEquals( 0, run( "discover", "web1", "-p" ) );
    assertEquals( List.of( site, site + "/guide/a.html", site + "/b.html" ), sources( "web1" ) );

    writeSite( "web2", source + 2 );
    assertEquals( 0, run( "discover", "web2" ) );
    assertEquals( List.of( site, site + "/guide/a.html", site + "/b.html", site + "/c.html" ), sources( "web2" ) );
  }

  @Test
  void discoverSharePointListsDriveThroughGraph() throws Exception {
    writeSite( "sp", "- url: sharepoint://me/drive/root/children\n      depth: 1\n      access-token: t\n"
        + "      same-site-excludes: [sharepoint://me/drive/items/]" );
    assertEquals( 0, run( "discover", "sp" ) );
    assertEquals( 2, sources( "sp" ).size() );
    assertTrue( sources( "sp" ).stream().allMatch( uri -> uri.startsWith( "sharepoint://me/drive/items/" ) ) );
  }

  @Test
  void discoverHttpWithExtensionFilterCrawlsThroughPagesWithoutIt() throws Exception {
    writeSite( "webext", "- url: " + site + "/\n      url-excludes: ['.*/private\\.html']\n      depth: 2\n      file-extensions: [html]" );
    assertEquals( 0, run( "discover", "webext" ) );
    assertEquals( List.of( site + "/guide/a.html", site + "/b.html", site + "/c.html" ), sources( "webext" ) );
  }

  @Test
  void discoverAndTextReadASiteDriveWithSubfolders() throws Exception {
    Path team = Files.createDirectories( dir.resolve( "drive/sites/team/manuals" ) ).getParent();
    Files.writeString( team.resolve( "guide.md" ), "# Guide\n\n" + TEXT + TEXT );
    Files.writeString( team.resolve( "manuals/setup.md" ), "# Setup\n\n" + TEXT + TEXT );
    writeSite( "team", "- url: sharepoint://sites/team/drive/root/children\n      depth: 1\n      access-token: t\n"
        + "      same-site-excludes: [sharepoint://sites/team/drive/items/]" );
    assertEquals( 0, run( "discover", "team" ) );
    assertEquals( 2, sources( "team" ).size() );
    assertEquals( 0, run( "text", "team" ) );
    assertEquals( Set.of( "guide.txt", "setup.txt", "sources-mapping.properties" ),
        names( Files.list( dir.resolve( "work/team/texts" ) ).toList() ) );
  }

  @Test
  void discoverExitCodeCountsFailedSources() throws Exception {
    writeSite( "part", "- url: " + dir.resolve( "missing" ) + "\n    - url: " + dir.resolve( "docs/reset.txt" ) );
    assertEquals( 1, run( "discover", "part" ) );
    assertEquals( List.of( dir.resolve( "docs/reset.txt" ).toString() ), sources( "part" ) );
    writeSite( "none", "- url: " + dir.resolve( "missing" ) );
    assertEquals( 2, run( "discover", "none" ) );
  }

  @Test
  void textExtractsAllKindsSkipsShortAndReportsFailure() throws Exception {
    writeSite( "all", "- url: " + dir.resolve( "docs" ) + "\n      discard-phrases: ['Cookie settings']" );
    writeSite( "spall", "- url: sharepoint://me/drive/root/children\n      depth: 1\n      access-token: t\n"
        + "      same-site-excludes: [sharepoint://me/drive/items/]" );
    run( "discover", "spall" );
    StringBuilder uris = new StringBuilder( "# sources\n" );
    for ( String name : List.of( "reset.txt", "guide.md", "page.html", "Tool.java", "short.txt", "manual.pdf",
        "letter.docx", "paper.odt", "prices.xlsx" ) ) {
      uris.append( dir.resolve( "docs" ).resolve( name ) ).append( '\n' );
    }
    uris.append( site ).append( "/guide/a.html\n" ).append( site ).append( "/gone.html\n" );
    sources( "spall" ).forEach( uri -> uris.append( uri ).append( '\n' ) );
    Path list = Files.writeString( dir.resolve( "list.txt" ), uris );

    assertEquals( 1, run( "text", "all", "-s", list.toString() ) );
    Path texts = dir.resolve( "work/all/texts" );
    assertEquals( Set.of( "reset.txt", "guide.txt", "page.txt", "Tool.txt", "manual.txt", "letter.txt", "paper.txt",
        "prices.txt", "a.txt", "notes.txt", "budget.txt", "sources-mapping.properties" ), names( Files.list( texts ).toList() ) );
    assertTrue( Files.readString( texts.resolve( "prices.txt" ) ).contains( "Demo S | 199 | The Demo appliance" ) );
    assertTrue( Files.readString( texts.resolve( "manual.txt" ) ).contains( "ten seconds" ) );
    assertFalse( Files.readString( texts.resolve( "reset.txt" ) ).contains( "Cookie" ) );
    assertTrue( Files.readString( texts.resolve( "sources-mapping.properties" ) ).contains( "a.txt=" + site + "/guide/a.html" ) );
  }

  @Test
  void textKeepsNestedBlocksOnceAndWordsApart() throws Exception {
    Path docs = Files.createDirectories( dir.resolve( "nested" ) );
    String text = ( TEXT + TEXT ).trim();
    Files.writeString( docs.resolve( "list.html" ), "<html><body><ul><li><p>" + TEXT + TEXT + "</p></li></ul></body></html>" );
    Files.writeString( docs.resolve( "quote.md" ), "> " + TEXT + "\n>\n> " + TEXT + "\n\n- Reset\n  - hold the button\n" );
    writeOdt( docs.resolve( "breaks.odt" ), "<text:p>" + TEXT.replace( "power button", "power<text:line-break/>button" )
        .replace( "ten seconds", "ten<text:tab/>seconds" ) + "</text:p><text:p>" + TEXT + "</text:p>" );
    writeSite( "nested", "- url: " + docs );
    assertEquals( 0, run( "discover", "nested" ) );
    assertEquals( 0, run( "text", "nested" ) );
    Path texts = dir.resolve( "work/nested/texts" );
    assertEquals( text, Files.readString( texts.resolve( "list.txt" ) ) );
    assertEquals( text + "\n\nReset hold the button", Files.readString( texts.resolve( "quote.txt" ) ) );
    assertEquals( TEXT.trim() + "\n\n" + TEXT.trim(), Files.readString( texts.resolve( "breaks.txt" ) ) );
  }

  @Test
  void textReadsAQuotedCharsetAndFailsOnlyTheUriWithAnUnknownOne() throws Exception {
    web.createContext( "/charset/", exchange -> {
      byte[] body = ( TEXT + "Café crème. " + TEXT ).getBytes( StandardCharsets.ISO_8859_1 );
      exchange.getResponseHeaders().set( "Content-Type", exchange.getRequestURI().getPath().endsWith( "latin.txt" )
          ? "text/plain; charset=\"ISO-8859-1\"" : "text/plain; charset=x-unknown" );
      exchange.sendResponseHeaders( 200, body.length );
      try ( OutputStream out = exchange.getResponseBody() ) {
        out.write( body );
      }
    } );
    writeSite( "charsets", "- url: " + site );
    Path list = Files.writeString( dir.resolve( "charsets.txt" ), site + "/charset/latin.txt\n" + site + "/charset/odd.txt\n" );
    assertEquals( 1, run( "text", "charsets", "-s", list.toString() ) );
    assertTrue( Files.readString( dir.resolve( "work/charsets/texts/latin.txt" ) ).contains( "Café crème" ) );
  }

  @Test
  void textNormalizerKeepsParagraphsNewlinesAndTabs() {
    assertEquals( "a b\n\nc", TextNormalizer.normalize( " a \n b\n \n\n c ", true ) );
    assertEquals( "a b c", TextNormalizer.normalize( " a \n b\n\n c ", false ) );
    assertEquals( "a\n\tb", TextNormalizer.removeControlChars( "a\u0007\n\tb\u0000" ) );
  }

  /** Runs helios command on the named site with the work dir in dir. */
  static int run( String command, String siteName, String... more ) {
    String[] args = new String[more.length + 4];
    args[0] = command;
    args[1] = dir.resolve( siteName + ".site" ).toString();
    args[2] = "-w";
    args[3] = dir.resolve( "work" ).toString();
    System.arraycopy( more, 0, args, 4, more.length );
    return Main.execute( args );
  }

  static void writeSite( String name, String sources ) throws Exception {
    Files.writeString( dir.resolve( name + ".site" ), "name: " + name + "\ningestion:\n  sources:\n    " + sources + "\n" );
  }

  static List<String> sources( String siteName ) throws Exception {
    return Files.readAllLines( dir.resolve( "work/" + siteName + "/sources.txt" ) );
  }

  static Set<String> names( List<?> paths ) {
    return new TreeSet<>( paths.stream().map( p -> Path.of( p.toString() ).getFileName().toString() ).toList() );
  }

  static String page( String title, String links ) {
    return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + TEXT + TEXT + "</p>" + links + "</body></html>";
  }

  static void writeOfficeFiles( Path docs ) throws Exception {
    try ( PDDocument pdf = new PDDocument() ) {
      PDPage page = new PDPage();
      pdf.addPage( page );
      try ( PDPageContentStream text = new PDPageContentStream( pdf, page ) ) {
        text.beginText();
        text.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 10 );
        text.newLineAtOffset( 40, 700 );
        for ( String sentence : ( TEXT + TEXT ).split( "(?<=\\. )" ) ) {
          text.showText( sentence );
          text.newLineAtOffset( 0, -14 );
        }
        text.endText();
      }
      pdf.save( docs.resolve( "manual.pdf" ).toFile() );
    }
    try ( XWPFDocument docx = new XWPFDocument(); OutputStream out = Files.newOutputStream( docs.resolve( "letter.docx" ) ) ) {
      docx.createParagraph().createRun().setText( TEXT );
      docx.createParagraph().createRun().setText( TEXT );
      docx.write( out );
    }
    try ( XSSFWorkbook xlsx = new XSSFWorkbook(); OutputStream out = Files.newOutputStream( docs.resolve( "prices.xlsx" ) ) ) {
      XSSFSheet sheet = xlsx.createSheet( "Prices" );
      String[][] rows = { { "Model", "Price", "Notes" }, { "Demo S", "199", TEXT } };
      for ( int i = 0; i < rows.length; i++ ) {
        XSSFRow row = sheet.createRow( i );
        for ( int j = 0; j < 3; j++ ) row.createCell( j ).setCellValue( rows[i][j] );
      }
      xlsx.write( out );
    }
    writeOdt( docs.resolve( "paper.odt" ), "<text:p>" + TEXT + "</text:p><text:p>" + TEXT + "</text:p>" );
  }

  /** Writes an ODT holding only content.xml with the given body markup. */
  static void writeOdt( Path file, String body ) throws Exception {
    try ( ZipOutputStream odt = new ZipOutputStream( Files.newOutputStream( file ) ) ) {
      odt.putNextEntry( new ZipEntry( "content.xml" ) );
      odt.write( ( "<office:document-content xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0' "
          + "xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'><office:body><office:text>" + body
          + "</office:text></office:body></office:document-content>" ).getBytes( StandardCharsets.UTF_8 ) );
    }
  }
}
