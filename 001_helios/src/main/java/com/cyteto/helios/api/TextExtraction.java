/*
 * Reads URIs from a sources file, fetches each through the content provider registry and writes
 * its extracted text to a .txt file in the texts folder of the workdir. Each fetched body is
 * transcoded to UTF-8 when it is text in another charset, written to a temp file and handed to the
 * first extractor that accepts its extension, or failing that its content type. Segments are
 * joined, discard phrases removed and short results dropped, and the first URI to claim an output
 * name keeps it. After the loop a mapping file links each written file name to its URI, and the
 * return code reports the outcome.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.api.provider.FileSystemContentProvider;
import com.cyteto.helios.api.provider.HttpContentProvider;
import com.cyteto.helios.api.provider.SharePointContentProvider;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.DocxExtractor;
import com.cyteto.helios.extractor.ExcelExtractor;
import com.cyteto.helios.extractor.ExtractedDocument;
import com.cyteto.helios.extractor.ExtractionException;
import com.cyteto.helios.extractor.HtmlExtractor;
import com.cyteto.helios.extractor.MarkdownExtractor;
import com.cyteto.helios.extractor.OdtExtractor;
import com.cyteto.helios.extractor.PdfExtractor;
import com.cyteto.helios.extractor.SourceCodeExtractor;
import com.cyteto.helios.extractor.TextExtractor;
import com.cyteto.helios.extractor.TextFileExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Text Extraction phase: resolves each URI (from a sources file) through
 * the {@link ContentProviderRegistry}, runs the right text extractor on the
 * fetched content, and writes the result to plain {@code .txt} files.
 *
 * <ul>
 *   <li>Input:  a sources file (list of URIs) read from {@code sourcesFile}.</li>
 *   <li>Output: .txt files placed in the {@code texts} directory of the workdir.</li>
 * </ul>
 */
public class TextExtraction {

  private static final Logger log = LogManager.getLogger( TextExtraction.class );

  /**
   * Minimum extracted-text length to keep an output file.
   */
  static final int MIN_EXTRACTED_CHARS = 200;

  /**
   * Read and set only inside the synchronized method below, so registration runs once per loaded
   * class.
   */
  private static volatile boolean builtInProvidersRegistered = false;

  /**
   * Appends the HTTP, file-system and SharePoint providers with registerLast, each only when the
   * registry has no provider under that id, so a provider already registered there is left in
   * place.
   */
  private static synchronized void ensureBuiltInProviders() {
    if ( !builtInProvidersRegistered ) {
      ContentProviderRegistry registry = ContentProviderRegistry.getInstance();
      if ( !registry.hasProvider( "http" ) )
        registry.registerLast( new HttpContentProvider() );
      if ( !registry.hasProvider( "file" ) )
        registry.registerLast( new FileSystemContentProvider() );
      if ( !registry.hasProvider( "sharepoint" ) )
        registry.registerLast( new SharePointContentProvider() );
      builtInProvidersRegistered = true;
    }
  }


  /**
   * Same as the full overload with no discard phrases.
   */
  public static int extract( HeliosDeveloperConfig config, String workdir, String sourcesFile, boolean verbose, ProgressTracker tracker ) {
    return extract( config, workdir, sourcesFile, Collections.emptyList(), verbose, tracker );
  }


  /**
   * Returns 2 when the sources file is missing, unreadable or holds no URIs, or when nothing was
   * written and at least one URI failed; 1 when some URIs failed but others were written;
   * otherwise 0, including a run where every URI was skipped. A StopProgressException is rethrown
   * as a RuntimeException and ends the run before the mapping file is written.
   */
  public static int extract( HeliosDeveloperConfig config, String workdir, String sourcesFile,
      List<String> discardPhrases, boolean verbose, ProgressTracker tracker ) {

    ensureBuiltInProviders();

    List<String> uris = new ArrayList<>();

    // Read URIs from sources file
    File sourcesFileObj = new File( sourcesFile );
    if ( !sourcesFileObj.exists() ) {
      log.error( "Sources file not found: " + sourcesFile );
      log.error( "" );
      log.error( "Call discover or create a sources file with URIs (one per line):" );
      log.error( "  echo 'https://example.com/page.html' > output/sources.txt" );
      log.error( "  helios text" );
      return 2;
    }

    // Lines are trimmed and blank or #-prefixed lines dropped; repeated URIs are kept here and
    // fall to the duplicate-output check once the first copy is written.
    try ( BufferedReader reader = Files.newBufferedReader( sourcesFileObj.toPath(), StandardCharsets.UTF_8 ) ) {
      String line;
      while ( (line = reader.readLine()) != null ) {
        line = line.trim();
        if ( line.isEmpty() || line.startsWith( "#" ) ) continue;
        uris.add( line );
      }
    }
    catch ( IOException e ) {
      log.error( "Failed to read sources file: " + e.getMessage() );
      return 2;
    }

    if ( uris.isEmpty() ) {
      log.error( "No URIs found in " + sourcesFile );
      return 2;
    }

    // Setup output directory: workdir/texts
    File outputDir = new File( workdir + "/texts" );
    outputDir.mkdirs();

    if ( tracker != null ) tracker.start( uris.size() );

    // Process each URI
    int successCount = 0;
    int failureCount = 0;
    int skippedCount = 0;
    // Maps each written file's absolute path to the URI it came from; it both detects output-name
    // clashes and supplies the entries of the mapping file.
    Map<String, String> writtenFiles = new HashMap<>();
    List<String> skippedDuplicates = new ArrayList<>();

    ContentProviderRegistry contentRegistry = ContentProviderRegistry.getInstance();

    for ( String uri : uris ) {
      File tempFile = null;
      try {
        // Find appropriate content provider via registry
        ContentProvider provider = contentRegistry.getProviderFor( uri );
        if ( provider == null ) {
          log.error( "No content provider found for: " + uri );
          failureCount++;
          continue;
        }

        // Progress display header
        log.info( "========================================" );
        log.info( "text - Text Extraction (" + ( successCount + failureCount + skippedCount + 1 ) + "/" + uris.size() + ")" );
        log.info( "========================================" );
        log.info( "Processing: " + uri );
        log.info( "Using provider: " + provider.getName() + " (" + provider.getId() + ")" );

        // Fetch content using the provider
        FetchedContent content;
        try {
          content = provider.fetch( uri );
        }
        catch ( ContentFetchException e ) {
          log.error( "  Error fetching content: " + e.getMessage() );
          failureCount++;
          continue;
        }

        String displayName = content.getSuggestedFilename();
        String extension = content.getFileExtension();

        if ( verbose ) {
          log.info( "  Content-Type: " + content.getContentType() );
          log.info( "  Filename: " + displayName );
          log.info( "  Size: " + content.getContentLength() + " bytes" );
        }

        // Determine output filename using the actual document name
        String outputFileName = removeExtension( displayName ) + ".txt";

        // Verify filename for invalid characters
        if ( outputFileName.contains( ":" ) || outputFileName.contains( "/" ) || outputFileName.contains( "\\" ) ) {
          log.error( "  Error: Invalid filename from content provider: '" + outputFileName + "'" );
          log.error( "         Filename contains invalid characters (: / \\). The content provider must return a sanitized filename." );
          failureCount++;
          continue;
        }

        // Check for duplicate filenames
        File outputFile = new File( outputDir, outputFileName );
        String outputPath = outputFile.getAbsolutePath();

        // The first URI to write a given output path keeps it; a later URI yielding the same name,
        // such as a second page named index, is skipped after fetching and listed as a duplicate.
        if ( writtenFiles.containsKey( outputPath ) ) {
          log.info( "  Skipped (duplicate): " + uri );
          log.info( "    -> same output as: " + writtenFiles.get( outputPath ) );
          skippedDuplicates.add( uri );
          skippedCount++;
          continue;
        }

        // Get content bytes
        byte[] contentBytes = content.getContent();

        // Transcode text content from source charset to UTF-8
        if ( isTextContent( content.getContentType() ) ) {
          String sourceCharset = extractCharsetFromContentType( content.getContentType() );
          if ( sourceCharset == null )
            sourceCharset = config.getContentEncoding();
          if ( sourceCharset != null && !sourceCharset.equalsIgnoreCase( "UTF-8" ) && !sourceCharset.equalsIgnoreCase( "UTF8" ) ) {
            log.info( "  Transcoding from " + sourceCharset + " to UTF-8" );
            String text = new String( contentBytes, Charset.forName( sourceCharset ) );
            contentBytes = text.getBytes( StandardCharsets.UTF_8 );
          }
        }

        // Write to temp file
        tempFile = File.createTempFile( "helios-", "." + (extension != null ? extension : "tmp") );
        Files.write( tempFile.toPath(), contentBytes );

        // Extract text
        TextExtractor extractor = getExtractor( extension, content.getContentType(), config );
        if ( extractor == null ) {
          log.error( "  Error: Unsupported content type: " + content.getContentType() + " (extension: " + extension + ")" );
          failureCount++;
          continue;
        }

        ExtractedDocument doc = extractor.extract( tempFile );
        doc.setDocumentName( displayName );

        // Collect all text: prefer structured segments, fall back to flat full text
        String extractedText;
        // Segments are joined with a blank line between them; the flat full text is used only when
        // the extractor produced no segments.
        List<ExtractedDocument.TextSegment> segs = doc.getSegments();
        if ( !segs.isEmpty() ) {
          StringBuilder structured = new StringBuilder();
          for ( ExtractedDocument.TextSegment seg : segs ) {
            if ( structured.length() > 0 ) structured.append( "\n\n" );
            structured.append( seg.getText() );
          }
          extractedText = structured.toString().trim();
        }
        else {
          extractedText = doc.getFullText().trim();
        }

        // Apply discard phrases
        for ( String phrase : discardPhrases )
          extractedText = applyDiscardPhrase( extractedText, phrase );

        // Skip files with too little extracted text
        if ( extractedText.length() < MIN_EXTRACTED_CHARS ) {
          log.info( "  Skipped (too short, " + extractedText.length() + " chars): " + uri );
          skippedCount++;
          continue;
        }

        // Write output
        try ( BufferedWriter writer = Files.newBufferedWriter( outputFile.toPath(), StandardCharsets.UTF_8 ) ) {
          writer.write( extractedText );
        }

        // Recorded only after a successful write, so failed or short URIs never block a later URI
        // with the same name.
        writtenFiles.put( outputPath, uri );

        log.info( "  -> " + outputFile );
        successCount++;
        if ( tracker != null ) tracker.step( "Extracted: " + displayName );
      }
      catch ( com.cyteto.helios.api.StopProgressException e ) {
        throw new RuntimeException( "Text extraction was stopped by user.", e );
      }
      catch ( ExtractionException | IOException | IllegalCharsetNameException | UnsupportedCharsetException e ) {
        log.error( "  Error: " + e.getMessage(), e );
        failureCount++;
      }
      finally {
        if ( tempFile != null ) {
          tempFile.delete();
        }
      }
    }

    // Write source mapping file
    File mappingFile = new File( outputDir, "sources-mapping.properties" );
    try ( BufferedWriter mappingWriter = Files.newBufferedWriter( mappingFile.toPath(), StandardCharsets.UTF_8 ) ) {
      mappingWriter.write( "# Mapping of output filenames to original source URIs\n" );
      for ( Map.Entry<String, String> entry : writtenFiles.entrySet() ) {
        String filename = new File( entry.getKey() ).getName();
        String sourceUri = entry.getValue();
        sourceUri = sourceUri.replace( "\\", "\\\\" );
        mappingWriter.write( filename + "=" + sourceUri + "\n" );
      }
      log.info( "Source mapping saved to: " + mappingFile );
    }
    catch ( IOException e ) {
      log.error( "Warning: Could not write source mapping: " + e.getMessage() );
    }

    if ( tracker != null ) tracker.complete();

    // Summary
    printSummary( successCount, failureCount, skippedCount, skippedDuplicates );

    if ( successCount == 0 && failureCount > 0 ) {
      return 2;
    }
    else if ( failureCount > 0 ) {
      return 1;
    }
    return 0;
  }


  /**
   * Extracts plain text from a single file on disk.
   *
   * @param file   the file to extract text from (extension used for format detection)
   * @param config developer configuration
   * @return extracted text, segment by segment joined with double newlines
   */
  public static String extractText( File file, HeliosDeveloperConfig config ) throws ExtractionException {
    // Unlike extract, the format is chosen by file-name extension alone, with no content-type
    // fallback; the text is built the same way, from segments when present.
    String extension = fileExtension( file.getName() );
    TextExtractor extractor = (extension != null) ? getExtractorForExtension( extension, config ) : null;
    if ( extractor == null ) {
      throw new ExtractionException( "Unsupported file type: " + file.getName() );
    }
    ExtractedDocument doc = extractor.extract( file );
    List<ExtractedDocument.TextSegment> segments = doc.getSegments();
    if ( !segments.isEmpty() ) {
      StringBuilder structured = new StringBuilder();
      for ( ExtractedDocument.TextSegment segment : segments ) {
        if ( structured.length() > 0 ) {
          structured.append( "\n\n" );
        }
        structured.append( segment.getText() );
      }
      return structured.toString().trim();
    }
    return doc.getFullText().trim();
  }


  private static String fileExtension( String filename ) {
    // Returns null for names with no dot or ending in a dot; otherwise the lowercased text after
    // the last dot, so archive.TAR.GZ gives gz and .env gives env.
    int dot = filename.lastIndexOf( '.' );
    if ( dot < 0 || dot == filename.length() - 1 ) {
      return null;
    }
    return filename.substring( dot + 1 ).toLowerCase();
  }


  /**
   * Removes every occurrence of {@code phrase} from the text.  The search is
   * whitespace-tolerant: the phrase's words are joined with {@code \s+} so that
   * line breaks inside the document do not prevent a match.
   */
  static String applyDiscardPhrase( String text, String phrase ) {
    // Build a regex from the phrase: split on whitespace, quote each word, join with \s+
    String regex = java.util.Arrays.stream( phrase.trim().split( "\\s+" ) )
        .map( java.util.regex.Pattern::quote )
        .collect( Collectors.joining( "\\s+" ) );
    // Each word is quoted and the words are joined by one-or-more whitespace, so the phrase Cookie
    // settings also matches Cookie, a line break, then settings. Matching is case-sensitive.
    text = text.replaceAll( regex, "" );
    // Collapse any resulting sequences of 3+ newlines to 2
    return text.replaceAll( "\n{3,}", "\n\n" ).trim();
  }


  /**
   * The extension is tried first, and the Content-Type only when the extension is null or no
   * extractor accepts it; a Content-Type with no listed mapping yields null.
   */
  private static TextExtractor getExtractor( String extension, String contentType, HeliosDeveloperConfig config ) {
    // Try extension first
    if ( extension != null ) {
      TextExtractor extractor = getExtractorForExtension( extension, config );
      if ( extractor != null ) {
        return extractor;
      }
    }

    // Fall back to content type
    if ( contentType != null ) {
      String ext = extensionFromContentType( contentType );
      if ( ext != null ) {
        return getExtractorForExtension( ext, config );
      }
    }

    return null;
  }


  /**
   * Builds a fresh instance of each extractor and returns the first whose supports accepts the
   * extension, so the order of these checks decides the winner when several accept it.
   */
  private static TextExtractor getExtractorForExtension( String extension, HeliosDeveloperConfig config ) {
    TextExtractor extractor;

    // Check each extractor
    extractor = new HtmlExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new PdfExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new DocxExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new OdtExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new ExcelExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new SourceCodeExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new MarkdownExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    extractor = new TextFileExtractor( config );
    if ( extractor.supports( extension ) ) return extractor;

    return null;
  }


  /**
   * Lowercases the type and drops parameters after the first semicolon, so TEXT/HTML;
   * charset=utf-8 maps to html; any type not listed maps to null.
   */
  private static String extensionFromContentType( String contentType ) {
    if ( contentType == null ) return null;

    String type = contentType.toLowerCase();

    // Remove charset and other parameters
    if ( type.contains( ";" ) ) {
      type = type.substring( 0, type.indexOf( ";" ) ).trim();
    }

    switch ( type ) {
      case "text/html":
        return "html";
      case "text/plain":
        return "txt";
      case "text/xml":
      case "application/xml":
        return "xml";
      case "application/pdf":
        return "pdf";
      case "application/msword":
        return "doc";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
        return "docx";
      case "application/vnd.oasis.opendocument.text":
        return "odt";
      case "application/vnd.ms-excel":
        return "xls";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
        return "xlsx";
      case "text/markdown":
        return "md";
      case "text/x-source-code":
        return "txt"; // Use plain text extractor for source code
      default:
        return null;
    }
  }


  /**
   * Requiring the dot past index 0 keeps names such as .profile whole; null passes through.
   */
  private static String removeExtension( String filename ) {
    if ( filename == null ) return null;
    int lastDot = filename.lastIndexOf( '.' );
    if ( lastDot > 0 ) {
      return filename.substring( 0, lastDot );
    }
    return filename;
  }


  /**
   * Extracts charset parameter from Content-Type header.
   * E.g., "text/html; charset=windows-1252" returns "windows-1252".
   *
   * @param contentType the Content-Type header value
   * @return the charset name, or null if not specified
   */
  private static String extractCharsetFromContentType( String contentType ) {
    // The parameter name is matched case-insensitively. The value is returned as written, minus
    // surrounding whitespace and quotes.
    if ( contentType == null ) return null;

    // Returns the first charset parameter found, so text/html; charset="UTF-8" yields UTF-8.
    String[] parts = contentType.split( ";" );
    for ( String part : parts ) {
      String trimmed = part.trim();
      if ( trimmed.toLowerCase().startsWith( "charset=" ) ) {
        return trimmed.substring( "charset=".length() ).trim().replace( "\"", "" );
      }
    }

    return null;
  }


  /**
   * Checks if the content type represents text content that should be transcoded.
   *
   * @param contentType the Content-Type header value
   * @return true if the content is text
   */
  private static boolean isTextContent( String contentType ) {
    // Only the media type before any parameters is examined, case-insensitively: any text/ type,
    // application/xml and application/json count as text.
    if ( contentType == null ) return false;

    String type = contentType.toLowerCase();

    // Remove parameters
    if ( type.contains( ";" ) ) {
      type = type.substring( 0, type.indexOf( ";" ) ).trim();
    }

    return type.startsWith( "text/" ) ||
        type.equals( "application/xml" ) ||
        type.equals( "application/json" );
  }


  /**
   * The too-short count is derived as skipped minus duplicates, so 5 skipped with 2 duplicates
   * reports 3 too short.
   */
  private static void printSummary( int successCount, int failureCount, int skippedCount, List<String> skippedDuplicates ) {
    log.info( "" );
    log.info( "========================================" );
    log.info( "Summary" );
    log.info( "========================================" );
    log.info( "  Processed: " + successCount );
    log.info( "  Failed:    " + failureCount );

    if ( skippedCount > 0 ) {
      log.info( "  Skipped:   " + skippedCount + " (" + skippedDuplicates.size() + " duplicate output filenames, "
          + ( skippedCount - skippedDuplicates.size() ) + " too short)" );
    }
    if ( !skippedDuplicates.isEmpty() ) {
      log.info( "" );
      log.info( "Skipped URIs (duplicates):" );
      for ( String uri : skippedDuplicates ) {
        log.info( "  " + uri );
      }
    }
  }
}
