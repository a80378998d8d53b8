package com.cyteto.helios.api.provider.sample;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.FetchedContent;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Sample content provider for testing and demonstration.
 * Uses SampleContent as backend, fetches "sample://..." URIs.
 */
public class SampleContentProvider extends AbstractContentProvider {

    private final SampleContent sampleContent;

    public SampleContentProvider() {
        this( new SampleContent() );
    }

    /**
     * Accepts a caller-supplied backend so different sample text can be served.
     */
    public SampleContentProvider( SampleContent sampleContent ) {
        this.sampleContent = sampleContent;
    }

    @Override
    public String getId() {
        return "sample";
    }

    @Override
    public String getName() {
        return "Sample Content Provider";
    }

    @Override
    public String getDescription() {
        return "Fetches content using SampleContent backend (for demonstration)";
    }

    @Override
    protected List<String> getSupportedPrefixes() {
        return Collections.singletonList( "sample://" );
    }

    @Override
    protected FetchedContent fetchContent ( String uriString )
    throws ContentFetchException {
        // URI.create throws IllegalArgumentException on a malformed string, which the generic
        // catch below wraps as ContentFetchException.
        try {
            // Parse URI
            URI uri = URI.create( uriString );

            // Get content from SampleContent backend
            String content = sampleContent.getContentForURI( uri );

            // A null result from the backend counts as a failed fetch, not as empty content.
            if ( content == null ) {
                throw new ContentFetchException( "No content found for: " + uriString );
            }

            byte[] contentBytes = content.getBytes( StandardCharsets.UTF_8 );
            String contentType = "text/plain";
            String filename = generateFilename( uri );

            return new FetchedContent( contentBytes, contentType, filename );
        }
        catch ( ContentFetchException e ) {
            // Rethrown unchanged so the no-content message is not wrapped again by the generic
            // catch.
            throw e;
        }
        catch ( Exception e ) {
            throw new ContentFetchException( "Failed to fetch content from: " + uriString, e );
        }
    }

    private String generateFilename( URI uri ) {
        // Get last segment of path or host as filename
        String path = uri.getPath();
        if ( path != null && !path.isEmpty() && !path.equals( "/" ) ) {
            String[] segments = path.split( "/" );
            String lastSegment = segments[ segments.length - 1 ];
            if ( !lastSegment.isEmpty() ) {
                // Append .txt if no extension is present
                if ( !lastSegment.contains( "." ) ) {
                    return lastSegment + ".txt";
                }
                return lastSegment;
            }
        }

        String host = uri.getHost();
        if ( host != null ) {
            return host + ".txt";
        }

        return "sample-content.txt";
    }
}
