/*
 * Crawls breadth first from the context's source URI: each page the callback lets through is
 * marked visited, reported, fetched with Jsoup and added as discovered, and HTML pages below the
 * callback's maximum depth queue their links one level deeper. Only a failed start page aborts the
 * crawl; later fetch or parse failures are logged and skipped.
 */
package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;
import com.cyteto.helios.api.provider.sample.AbstractDiscoveryProvider;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Discovery provider for web sites: crawls all pages under the source URL, breadth first, by the
 * links of its HTML pages, up to the source's depth (0 = only the start page). Fragments and a
 * trailing slash are ignored when comparing URLs.
 */
public class HttpDiscoveryProvider extends AbstractDiscoveryProvider {

    @Override
    public String getId() {
        return "http";
    }

    @Override
    public String getName() {
        return "HTTP Crawler";
    }

    @Override
    public String getDescription() {
        return "Crawls all pages under the same base URL";
    }

    @Override
    protected List<String> getSupportedPrefixes() {
        return List.of( "http://", "https://" );
    }

    @Override
    protected void discoverResources( DiscoveryContext context, DiscoveryCallback callback )
        throws DiscoveryException, StopProgressException {

        Queue<Page> queue = new ArrayDeque<>();
        queue.add( new Page( context.getSourceUri(), 0 ) );

        while ( !queue.isEmpty() ) {
            Page current = queue.poll();
            String uri = current.uri();
            int depth = current.depth();
            // The check is repeated when a page is taken from the queue, since the same URL can be
            // queued twice before either copy is marked visited.
            if ( !callback.shouldVisit( uri, depth ) ) {
                continue;
            }
            callback.markVisited( uri );
            callback.reportProgress( "Crawling: " + uri );

            Connection.Response response;
            try {
                // maxBodySize(0) lifts Jsoup's body size limit, and ignoreContentType lets
                // non-HTML files be fetched and counted as discovered too.
                response = Jsoup.connect( uri ).ignoreContentType( true ).maxBodySize( 0 ).execute();
            }
            catch ( IOException e ) {
                // Without the start page nothing can be discovered, so its failure ends discovery;
                // a deeper page is only skipped.
                if ( depth == 0 ) {
                    throw new DiscoveryException( "Failed to fetch " + uri, e );
                }
                log.warn( "  Skipped (fetch failed: {}): {}", e.getMessage(), uri );
                continue;
            }
            callback.addDiscovered( uri );

            String contentType = response.contentType();
            // Example: with max depth 1, the start page queues its links at depth 1, and those
            // pages are fetched and discovered, but their own links are not followed.
            if ( depth < callback.getMaxDepth() && contentType != null && contentType.contains( "html" ) ) {
                try {
                    for ( Element link : response.parse().select( "a[href]" ) ) {
                        String child = link.absUrl( "href" );
                        if ( callback.shouldVisit( child, depth + 1 ) ) {
                            queue.add( new Page( child, depth + 1 ) );
                        }
                    }
                }
                catch ( IOException e ) {
                    log.warn( "  Could not parse {}: {}", uri, e.getMessage() );
                }
            }
        }
    }

    private record Page( String uri, int depth ) {
    }

    @Override
    protected String normalizeUri( String uri ) {
        int hash = uri.indexOf( '#' );
        String normalized = hash >= 0 ? uri.substring( 0, hash ) : uri;
        return normalized.endsWith( "/" ) ? normalized.substring( 0, normalized.length() - 1 ) : normalized;
    }
}
