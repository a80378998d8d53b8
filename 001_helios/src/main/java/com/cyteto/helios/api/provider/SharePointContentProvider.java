package com.cyteto.helios.api.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.FetchedContent;
import com.cyteto.helios.api.provider.sample.AbstractContentProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;

/**
 * Content provider that fetches SharePoint/OneDrive document contents via the
 * Microsoft Graph API. It handles {@code sharepoint://} URIs.
 *
 * <p>Supported URI formats:</p>
 * <ul>
 *   <li>{@code sharepoint://me/drive/items/ITEM_ID}</li>
 *   <li>{@code sharepoint://sites/SITE_ID/drive/items/ITEM_ID}</li>
 * </ul>
 *
 * <p>Authentication: a Microsoft Graph access token must be provided in the
 * environment variable {@code SHAREPOINT_ACCESS_TOKEN}.</p>
 *
 * @see AbstractContentProvider
 */
public class SharePointContentProvider extends AbstractContentProvider {

	private static final String GRAPH_API_BASE = "https://graph.microsoft.com/v1.0/";
	private static final String PREFIX = "sharepoint://";

	@Override
	public String getId() {
		return "sharepoint";
	}

	@Override
	public String getName() {
		return "SharePoint / OneDrive Content Provider";
	}

	@Override
	public String getDescription() {
		return "Fetches document content from SharePoint / OneDrive via Microsoft Graph API";
	}

	@Override
	protected List<String> getSupportedPrefixes() {
		return Collections.singletonList( PREFIX );
	}

	@Override
	protected FetchedContent fetchContent( String uriString ) throws ContentFetchException {

		// --- Get access token ---
		String accessToken = resolveAccessToken();
		// Only SHAREPOINT_ACCESS_TOKEN is read here. An empty value is treated the same as an
		// unset one.
		if( accessToken == null || accessToken.isEmpty() ) {
			throw new ContentFetchException(
				"No access token configured for SharePoint. " +
				"Set 'access-token' in the source config or the SHAREPOINT_ACCESS_TOKEN environment variable." );
		}

		// --- Parse URI ---
		// sharepoint://me/drive/items/ITEM_ID  →  me/drive/items/ITEM_ID
		// sharepoint://sites/SITEID/drive/items/ITEM_ID  →  sites/SITEID/drive/items/ITEM_ID
		String graphPath = uriString.substring( PREFIX.length() );

		// --- Step 1: Get item metadata (filename, mime type, size) ---
		String metadataUrl = graphApiBase() + graphPath;
		// A new client is built per fetch. Its default redirect policy is NEVER, so redirects have
		// to be handled by hand below.
		HttpClient client = HttpClient.newHttpClient();

		try {
			HttpRequest metadataRequest = HttpRequest.newBuilder()
				.uri( URI.create( metadataUrl ) )
				.header( "Authorization", "Bearer " + accessToken )
				.header( "Accept", "application/json" )
				.GET()
				.build();

			HttpResponse<String> metadataResponse = client.send( metadataRequest,
				HttpResponse.BodyHandlers.ofString() );

			// Only exactly 200 is accepted. Any other status, including other 2xx codes, fails.
			if( metadataResponse.statusCode() != 200 ) {
				throw new ContentFetchException(
					"Graph API returned HTTP " + metadataResponse.statusCode() +
					" for metadata: " + metadataUrl );
			}

			JsonObject metadata = JsonParser.parseString( metadataResponse.body() ).getAsJsonObject();
			// "name" is required. If it is missing, the resulting exception is wrapped as a
			// ContentFetchException by the generic catch.
			String filename = metadata.get( "name" ).getAsString();
			// Items without a "file" facet or mimeType fall back to application/octet-stream.
			String contentType = "application/octet-stream";
			if( metadata.has( "file" ) ) {
				JsonObject fileInfo = metadata.getAsJsonObject( "file" );
				if( fileInfo.has( "mimeType" ) ) {
					contentType = fileInfo.get( "mimeType" ).getAsString();
				}
			}
			// The size is -1 when absent. It is only logged and not checked against the downloaded
			// length.
			long size = metadata.has( "size" ) ? metadata.get( "size" ).getAsLong() : -1;

			log.debug( "SharePoint item: {} ({}, {} bytes)", filename, contentType, size );

			// --- Step 2: Download content bytes ---
			String contentUrl = metadataUrl + "/content";
			HttpRequest contentRequest = HttpRequest.newBuilder()
				.uri( URI.create( contentUrl ) )
				.header( "Authorization", "Bearer " + accessToken )
				.GET()
				.build();

			HttpResponse<byte[]> contentResponse = client.send( contentRequest,
				HttpResponse.BodyHandlers.ofByteArray() );

			// The content endpoint may answer with a 302 redirect to the download location
			if( contentResponse.statusCode() == 302 ) {
				// Only a 302 is followed, and only once. A 302 with no Location header falls
				// through to the status check below and fails.
				String redirectUrl = contentResponse.headers().firstValue( "Location" ).orElse( null );
				if( redirectUrl != null ) {
					// The redirect target is requested without the Authorization header.
					HttpRequest redirectRequest = HttpRequest.newBuilder()
						.uri( URI.create( redirectUrl ) )
						.GET()
						.build();
					contentResponse = client.send( redirectRequest,
						HttpResponse.BodyHandlers.ofByteArray() );
				}
			}

			if( contentResponse.statusCode() != 200 ) {
				throw new ContentFetchException(
					"Graph API returned HTTP " + contentResponse.statusCode() +
					" for content download: " + contentUrl );
			}

			// The full download is held in memory as a byte array.
			return new FetchedContent( contentResponse.body(), contentType, filename );

		} catch( ContentFetchException e ) {
			throw e;
		} catch( Exception e ) {
			throw new ContentFetchException( "Failed to fetch SharePoint content from " + uriString, e );
		}
	}

	/**
	 * The Graph base URL: system property or environment variable HELIOS_GRAPH_API_BASE, read on
	 * each call, else Microsoft's.
	 */
	static String graphApiBase() {
		return System.getProperty( "HELIOS_GRAPH_API_BASE", System.getenv().getOrDefault( "HELIOS_GRAPH_API_BASE", GRAPH_API_BASE ) );
	}

	private String resolveAccessToken() {
		// Only the environment variable is consulted here
		return System.getenv( "SHAREPOINT_ACCESS_TOKEN" );
	}

}
