package com.cyteto.helios.api.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;
import com.cyteto.helios.api.provider.sample.AbstractDiscoveryProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Discovery provider for SharePoint/OneDrive document libraries.
 * Uses the Microsoft Graph API to enumerate files and folders.
 * It handles {@code sharepoint://} URIs.
 *
 * <p>The part after {@code sharepoint://} is appended to the Graph API base URL,
 * e.g. {@code sharepoint://me/drive/root/children}. The response's {@code value}
 * items are processed: files are collected, folders are descended into up to the
 * maximum depth.</p>
 *
 * <p>Authentication: a Microsoft Graph access token must be provided.
 * Set the property {@code accessToken} in the source configuration,
 * or the environment variable {@code SHAREPOINT_ACCESS_TOKEN}.</p>
 *
 * @see AbstractDiscoveryProvider
 */
public class SharePointDiscoveryProvider extends AbstractDiscoveryProvider {

	private static final String TOKEN_ENV_VAR = "SHAREPOINT_ACCESS_TOKEN";
	private static final String PREFIX = "sharepoint://";

	@Override
	public String getId() {
		return "sharepoint";
	}

	@Override
	public String getName() {
		return "SharePoint / OneDrive (Graph API)";
	}

	@Override
	public String getDescription() {
		return "Discovers documents from SharePoint / OneDrive via Microsoft Graph API";
	}

	@Override
	protected List<String> getSupportedPrefixes() {
		return Collections.singletonList( PREFIX );
	}

	@Override
	protected void discoverResources( DiscoveryContext context, DiscoveryCallback callback )
			throws DiscoveryException, StopProgressException {

		// --- Get access token ---
		String accessToken = resolveAccessToken( context );
		// The token is checked before any request, so a missing token fails before the first call
		// to Graph.
		if( accessToken == null || accessToken.isEmpty() ) {
			throw new DiscoveryException(
				"No access token configured for SharePoint. " +
				"Set 'access-token' in the source config or the " + TOKEN_ENV_VAR +
				" environment variable." );
		}

		// --- Parse the source URI ---
		String sourceUri = context.getSourceUri();

		HttpClient client = HttpClient.newHttpClient();

		// Start the recursive descent from the given path
		String graphUrl = toGraphUrl( sourceUri );
		// The source path is the top level, at depth 0.
		discoverFromUrl( graphUrl, accessToken, client, 0, context, callback );
	}

	/**
	 * Recursively discover items from a Graph API URL.
	 */
	private void discoverFromUrl( String graphUrl, String accessToken, HttpClient client,
	                              int depth, DiscoveryContext context, DiscoveryCallback callback )
			throws DiscoveryException, StopProgressException {

		// Call Graph API — may be paginated
		String url = graphUrl;
		// Follows @odata.nextLink until it is absent or JSON null. Each page's items, including
		// whole subfolders, are processed before the next page is fetched.
		while( url != null ) {
			callback.reportProgress( "Listing: " + url );
			if( callback.isVerbose() ) {
				log.info( "Calling Graph API [depth={}]: {}", depth, url );
			}

			try {
				HttpRequest request = HttpRequest.newBuilder()
					.uri( URI.create( url ) )
					.header( "Authorization", "Bearer " + accessToken )
					.header( "Accept", "application/json" )
					.GET()
					.build();

				HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );

				// The response body goes into the message, along with the status and the URL.
				if( response.statusCode() != 200 ) {
					throw new DiscoveryException(
						"Graph API returned HTTP " + response.statusCode() +
						" for " + url + ": " + response.body() );
				}

				JsonObject json = JsonParser.parseString( response.body() ).getAsJsonObject();
				// If "value" is missing, no items are processed, but nextLink is still followed.
				JsonArray items = json.getAsJsonArray( "value" );

				if( items != null ) {
					for( JsonElement element : items ) {
						JsonObject item = element.getAsJsonObject();
						processItem( item, accessToken, client, depth, context, callback );
					}
				}

				// Handle pagination
				JsonElement nextLink = json.get( "@odata.nextLink" );
				url = nextLink != null && !nextLink.isJsonNull() ? nextLink.getAsString() : null;

			} catch( DiscoveryException | StopProgressException e ) {
				// Rethrown unwrapped, so a stop or an error from a nested folder keeps its own
				// message and is not wrapped again with this URL.
				throw e;
			} catch( Exception e ) {
				// url is the page that failed, which may be a nextLink rather than graphUrl.
				throw new DiscoveryException( "Failed to list SharePoint items from " + url, e );
			}
		}
	}

	private void processItem( JsonObject item, String accessToken, HttpClient client,
	                          int depth, DiscoveryContext context, DiscoveryCallback callback )
			throws DiscoveryException, StopProgressException {

		// "id" and "name" are required on every item. If either is missing, the generic catch
		// wraps the exception with the current page URL.
		String itemId = item.get( "id" ).getAsString();
		String name = item.get( "name" ).getAsString();
		// Files and folders are addressed in the drive of the start path, e.g. "me/drive" or
		// "sites/SITE_ID/drive": the path before its "/root" or "/items" part.
		String drive = context.getSourceUri().substring( PREFIX.length() ).replaceFirst( "/(root|items)\\b.*", "" );

		// The file facet is checked first. Items with neither a file nor a folder facet are
		// ignored.
		if( item.has( "file" ) ) {
			// It's a file — construct a sharepoint:// URI from the item ID.
			String itemUri = PREFIX + drive + "/items/" + itemId;

			// The item URI uses the <drive>/items/ form of the start path's drive, which the
			// content provider fetches.
			if( callback.shouldVisit( itemUri, depth ) ) {
				if( callback.addDiscovered( itemUri ) ) {
					if( callback.isVerbose() ) {
						log.info( "  Found file: {} ({})", name, itemUri );
					}
				}
			}

		} else if( item.has( "folder" ) ) {
			// Depth counts folder levels below the start. With a max depth of 0, no folders are
			// entered. A folder at depth 0 is listed at depth 1.
			if( depth < callback.getMaxDepth() ) {
				// Recurse into folder
				String childrenUrl = SharePointContentProvider.graphApiBase() + drive + "/items/" + itemId + "/children";
				if( callback.isVerbose() ) {
					log.info( "  Found folder: {} - recursing", name );
				}
				// Child folders are listed under <drive>/items/ of the start path's drive.
				discoverFromUrl( childrenUrl, accessToken, client, depth + 1, context, callback );
			} else if( callback.isVerbose() ) {
				log.info( "  Found folder: {} - skipping (max depth reached)", name );
			}
		}
	}

	/**
	 * Convert a sharepoint:// URI to a Graph API URL.
	 */
	private String toGraphUrl( String sharepointUri ) {
		String path = sharepointUri.substring( PREFIX.length() );
		return SharePointContentProvider.graphApiBase() + path;
	}

	private String resolveAccessToken( DiscoveryContext context ) {
		// Priority 1: source config property
		String token = context.getProperty( "accessToken", null );
		if( token != null && !token.isEmpty() ) {
			return token;
		}

		// Priority 2: environment variable
		return System.getenv( TOKEN_ENV_VAR );
	}

	/**
	 * Extension filters from the context therefore have no effect for this provider.
	 */
	@Override
	protected boolean matchesExtensionFilter( String uri, Set<String> extensions ) {
		// Only items with the "file" facet are added during discovery,
		// so no further filtering is applied here.
		return true;
	}
}
