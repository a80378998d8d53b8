package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.ContentProvider;
import com.cyteto.helios.api.FetchedContent;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Content provider that reads content from local files.
 * 
 * Supports file:// URIs and plain file paths.
 *
 * Supported URI formats:
 * - file:///absolute/path/to/file
 * - /absolute/path/to/file (plain Unix path)
 * - C:\path\to\file (plain Windows path)
 *
 */
public class FileSystemContentProvider implements ContentProvider {

    private static final Logger log = LogManager.getLogger( FileSystemContentProvider.class );

    @Override
    public String getId() {
        return "file";
    }

    @Override
    public String getName() {
        return "File System Content Provider";
    }

    @Override
    public String getDescription() {
        return "Reads content from local files";
    }

    @Override
    public boolean supports( String uri ) {
        if( uri == null ) {
            return false;
        }

        // Support file:// URIs
        if( uri.toLowerCase().startsWith( "file://" ) ) {
            return true;
        }

        // Support plain file paths (no scheme)
        // Note: This is a catch-all for anything without "://"
        if( !uri.contains( "://" ) ) {
            return true;
        }

        return false;
    }

    @Override
    public FetchedContent fetch( String uri ) throws ContentFetchException {
        try {
            String path = uri;

            // Remove file:// prefix if present
            if( path.toLowerCase().startsWith( "file://" ) ) {
                path = path.substring( 7 ); // Remove "file://"
            }

            // Create File object
            File file = new File( path );

            // Existence is checked before isFile so that a missing path and a directory produce
            // different messages.
            if( !file.exists() ) {
                throw new ContentFetchException( "File not found: " + path );
            }

            if( !file.isFile() ) {
                throw new ContentFetchException( "Not a file: " + path );
            }

            log.debug( "Reading: {}", file.getAbsolutePath() );

            // Read file content
            byte[] content = Files.readAllBytes( file.toPath() );

            // Guess content type from extension
            String contentType = detectContentType( file );

            // Use filename as title
            String filename = file.getName();

            // The title is the name alone without its directory, e.g. report.pdf for
            // /data/report.pdf.
            return new FetchedContent( content, contentType, filename );

        } catch( ContentFetchException e ) {
            // The specific exceptions above are rethrown unchanged, so they are not wrapped in the
            // generic message; any other error, such as an IOException from readAllBytes, is
            // wrapped together with the original URI.
            throw e;
        } catch( Exception e ) {
            throw new ContentFetchException( "Failed to read " + uri, e );
        }
    }

    /**
     * Detect MIME content type from file extension.
     */
    private String detectContentType( File file ) {
        // The lowercased name is matched, so REPORT.PDF maps like report.pdf. The checks run in
        // order and the first matching suffix wins.
        String name = file.getName().toLowerCase();

        // Text formats
        if( name.endsWith( ".html" ) || name.endsWith( ".htm" ) ) {
            return "text/html";
        }
        if( name.endsWith( ".xml" ) ) {
            return "text/xml";
        }
        if( name.endsWith( ".txt" ) ) {
            return "text/plain";
        }
        if( name.endsWith( ".md" ) || name.endsWith( ".markdown" ) ) {
            return "text/markdown";
        }

        // Documents
        if( name.endsWith( ".pdf" ) ) {
            return "application/pdf";
        }
        // A name ending in .docx does not end in .doc, so the order of these two checks does not
        // change the result; the same holds for .xls and .xlsx.
        if( name.endsWith( ".doc" ) ) {
            return "application/msword";
        }
        if( name.endsWith( ".docx" ) ) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if( name.endsWith( ".odt" ) ) {
            return "application/vnd.oasis.opendocument.text";
        }

        // Spreadsheets
        if( name.endsWith( ".xls" ) ) {
            return "application/vnd.ms-excel";
        }
        if( name.endsWith( ".xlsx" ) ) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }

        // JSON
        if( name.endsWith( ".json" ) ) {
            return "application/json";
        }

        // Code
        if( name.endsWith( ".java" ) || name.endsWith( ".py" ) || name.endsWith( ".js" ) ||
                name.endsWith( ".ts" ) || name.endsWith( ".c" ) || name.endsWith( ".cpp" ) ||
                name.endsWith( ".h" ) || name.endsWith( ".go" ) || name.endsWith( ".rs" ) ||
                name.endsWith( ".rb" ) || name.endsWith( ".php" ) || name.endsWith( ".cs" ) ||
                name.endsWith( ".swift" ) || name.endsWith( ".kt" ) ) {
            // Every listed source-code suffix shares this one type, so a .py file and a .java file
            // cannot be told apart by content type.
            return "text/x-source-code";
        }

        // Default for unknown
        return "application/octet-stream";
    }
}
