package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.FetchedContent;
import com.cyteto.helios.api.provider.sample.AbstractContentProvider;
import com.cyteto.helios.cli.InputHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Content provider for web pages and files: downloads {@code http://} and {@code https://} URIs,
 * following redirects. The content type is the server's header (with its charset), the file name
 * comes from the Content-Disposition header or the URL.
 */
public class HttpContentProvider extends AbstractContentProvider {

    @Override
    public String getId() {
        return "http";
    }

    @Override
    public String getName() {
        return "HTTP Content Provider";
    }

    @Override
    public String getDescription() {
        return "Downloads web pages and files over HTTP(S)";
    }

    @Override
    protected List<String> getSupportedPrefixes() {
        return List.of( "http://", "https://" );
    }

    @Override
    protected FetchedContent fetchContent( String uri ) throws ContentFetchException {
        InputHelper.DownloadResult download;
        try {
            download = InputHelper.downloadUrl( uri );
        }
        catch ( IOException e ) {
            throw new ContentFetchException( "Failed to download " + uri + ": " + e, e );
        }
        try {
            byte[] content = Files.readAllBytes( download.tempFile.toPath() );
            String filename = download.suggestedFileName.replaceAll( "[:/\\\\]", "_" );
            String contentType = download.contentType != null ? download.contentType : detectContentTypeFromFilename( filename );
            return new FetchedContent( content, contentType, filename );
        }
        catch ( IOException e ) {
            throw new ContentFetchException( "Failed to read download of " + uri, e );
        }
        finally {
            download.tempFile.delete();
        }
    }
}
