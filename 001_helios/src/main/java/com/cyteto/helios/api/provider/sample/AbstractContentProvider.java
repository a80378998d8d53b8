package com.cyteto.helios.api.provider.sample;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.ContentProvider;
import com.cyteto.helios.api.FetchedContent;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for ContentProvider implementations.
 *
 * <p>This class provides common functionality for content fetching:
 * <ul>
 *   <li>Logger setup</li>
 *   <li>URI prefix matching (case-insensitive)</li>
 *   <li>Common content fetching patterns</li>
 * </ul>
 */
public abstract class AbstractContentProvider implements ContentProvider {

    /** Logger for this provider. */
    protected final Logger log = LogManager.getLogger(getClass());


    /**
     * Returns the URI prefixes supported by this provider.
     * Used for basic URI matching in {@link #supports(String)}.
     *
     * @return list of supported URI prefixes (case-insensitive), e.g., ["file://", "file:"]
     */
    protected abstract List<String> getSupportedPrefixes();


    /**
     * Fetches content from the given URI using provider-specific logic.
     * Called by {@link #fetch(String)}.
     *
     * @param uri URI to fetch
     * @return fetched content
     * @throws ContentFetchException if content cannot be fetched
     */
    protected abstract FetchedContent fetchContent ( String uri )
        throws ContentFetchException;


    /**
     * Returns false for null. Prefixes are compared case-insensitively in list order, and the
     * first match wins. supportsNonPrefixUri is consulted only when no prefix matches.
     */
    @Override
    public boolean supports ( String uri ) {
        if ( uri == null ) {
            return false;
        }

        String uriLower = uri.toLowerCase();
        for ( String prefix : getSupportedPrefixes() ) {
            if ( uriLower.startsWith( prefix.toLowerCase() ) ) {
                return true;
            }
        }

        // Allow subclasses to add additional validation or support plain paths
        return supportsNonPrefixUri( uri );
    }


    /**
     * Allows subclasses to support URIs that don't match standard prefixes.
     * Default implementation returns false.
     *
     * @param uri the URI to check
     * @return true if this non-prefix URI is supported
     */
    protected boolean supportsNonPrefixUri ( String uri ) {
        return false;
    }


    @Override
    public FetchedContent fetch ( String uri ) throws ContentFetchException {
        // A null uri is not rejected here and is passed to fetchContent unchanged.
        try {
            log.debug( "Fetching: {}", uri );
            return fetchContent( uri );
        }
        catch ( ContentFetchException e ) {
            // Re-throw ContentFetchException as-is
            throw e;
        }
        catch ( Exception e ) {
            throw new ContentFetchException( "Failed to fetch " + uri, e );
        }
    }


    /**
     * Helper: Strip URI prefix (case-insensitive).
     *
     * @param uri full URI
     * @return URI without prefix
     */
    protected String stripPrefix ( String uri ) {
        if ( uri == null ) {
            return null;
        }

        String uriLower = uri.toLowerCase();
        for ( String prefix : getSupportedPrefixes() ) {
            if ( uriLower.startsWith( prefix.toLowerCase() ) ) {
                return uri.substring( prefix.length() );
            }
        }
        // If no prefix matches, the URI is returned unchanged.
        return uri;
    }


    /**
     * Helper: Get matching prefix for URI (case-insensitive).
     *
     * @param uri URI to check
     * @return matching prefix, or null if no match
     */
    protected String getMatchingPrefix ( String uri ) {
        if ( uri == null ) {
            return null;
        }

        String uriLower = uri.toLowerCase();
        for ( String prefix : getSupportedPrefixes() ) {
            if ( uriLower.startsWith( prefix.toLowerCase() ) ) {
                // Returns the prefix as spelled in getSupportedPrefixes(), not as cased in the
                // URI.
                return prefix;
            }
        }
        return null;
    }


    /**
     * Helper: Detect content type from filename/URI.
     * Common implementation that can be used by all providers.
     *
     * @param filename the filename or URI path
     * @return detected MIME type
     */
    protected String detectContentTypeFromFilename ( String filename ) {
        // Null falls back to the generic binary type, the same as an unknown extension.
        if ( filename == null ) {
            return "application/octet-stream";
        }

        // Matching looks only at the end of the whole string. A query or fragment such as
        // "a.html?x=1" therefore gets the default type.
        String fn = filename.toLowerCase();

        // Web content
        if ( fn.endsWith( ".html" ) || fn.endsWith( ".htm" ) ) {
            return "text/html";
        } else if ( fn.endsWith( ".xml" ) ) {
            return "text/xml";
        }

        // Text and documentation
        if ( fn.endsWith( ".txt" ) ) {
            return "text/plain";
        } else if ( fn.endsWith( ".md" ) || fn.endsWith( ".markdown" ) ) {
            return "text/markdown";
        }

        // Office documents
        if ( fn.endsWith( ".pdf" ) ) {
            return "application/pdf";
        } else if ( fn.endsWith( ".doc" ) ) {
            return "application/msword";
        } else if ( fn.endsWith( ".docx" ) ) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if ( fn.endsWith( ".odt" ) ) {
            return "application/vnd.oasis.opendocument.text";
        }

        // Spreadsheets
        if ( fn.endsWith( ".xls" ) ) {
            return "application/vnd.ms-excel";
        } else if ( fn.endsWith( ".xlsx" ) ) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }

        // Data formats
        if ( fn.endsWith( ".json" ) ) {
            return "application/json";
        }

        // Source code (common file extensions)
        if ( fn.endsWith( ".java" ) || fn.endsWith( ".py" ) || fn.endsWith( ".js" ) ||
             fn.endsWith( ".ts" ) || fn.endsWith( ".c" ) || fn.endsWith( ".cpp" ) ||
             fn.endsWith( ".h" ) || fn.endsWith( ".go" ) || fn.endsWith( ".rs" ) ||
             fn.endsWith( ".rb" ) || fn.endsWith( ".php" ) || fn.endsWith( ".cs" ) ||
             fn.endsWith( ".swift" ) || fn.endsWith( ".kt" ) ) {
            // All source extensions share one type. extensionFromContentType has no case for it,
            // so it maps back to null.
            return "text/x-source-code";
        }

        // Default
        return "application/octet-stream";
    }


    /**
     * Helper: Get file extension from content type.
     * Returns appropriate file extension for specific content types.
     *
     * @param contentType MIME type
     * @return file extension (without dot) or null if unknown
     */
    protected String extensionFromContentType ( String contentType ) {
        if ( contentType == null ) {
            return null;
        }

        // Remove charset if present (e.g., "text/html; charset=UTF-8")
        String type = contentType.toLowerCase();
        // Parameters after the first ';' are dropped and the rest is trimmed, so "Text/HTML;
        // charset=UTF-8" becomes "text/html". Without a ';' nothing is trimmed, so " text/html"
        // maps to null.
        if ( type.contains( ";" ) ) {
            type = type.substring( 0, type.indexOf( ";" ) ).trim();
        }

        // Map content types to extensions
        switch ( type ) {
            case "text/html":
                return "html";
            case "text/plain":
                return "txt";
            case "text/xml":
            // Both XML media types map to the same extension.
            case "application/xml":
                return "xml";
            case "text/markdown":
                return "md";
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
            case "application/json":
                return "json";
            // Unknown types return null, including the generic binary and source-code types
            // produced above.
            default:
                return null;
        }
    }
}
