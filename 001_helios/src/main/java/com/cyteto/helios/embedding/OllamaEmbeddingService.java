/*
 * Sends text to an HTTP embedding endpoint as a JSON POST carrying the configured model and the
 * input, then turns the reply into a double array. The reply is read in three shapes, checked in
 * order: a top-level "embedding" array, the first entry of "embeddings", or the "embedding" of the
 * first "data" object. A non-200 status, or no non-empty vector in any shape, ends in an
 * IOException. One HttpClient is made per instance and reused by every embed call.
 */
package com.cyteto.helios.embedding;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.llmclient.LlmClientConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OllamaEmbeddingService implements EmbeddingService {
	
	private static final Logger log = LogManager.getLogger( OllamaEmbeddingService.class );
	
	private final LlmClientConfig embeddingServer;
	private final HttpClient client;
	
	public OllamaEmbeddingService( LlmClientConfig embeddingServer ) {
		this.embeddingServer = embeddingServer;
		this.client = HttpClient.newHttpClient();
	}
	
	@Override
	public double[] embed( String text ) throws IOException {
		// Create JSON request body
		JsonObject requestBody = new JsonObject();
		requestBody.addProperty( "model", embeddingServer.getModel() );
		requestBody.addProperty( "input", text );
		
		Gson gson = new Gson();
		String json = gson.toJson( requestBody );
		
		// The preview is capped at 150 characters, and "..." is appended even when the text is
		// shorter.
		log.debug("Embedding Request for text: \"" + text.substring(0, Math.min(150, text.length())) + "...\"");
		log.debug("Request JSON: " + json);

		// Build HTTP request with optional API key
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
			.uri( URI.create( embeddingServer.getUrl() ) )
			.header( "Content-Type", "application/json" )
			.POST( HttpRequest.BodyPublishers.ofString( json ) );
		
		// Add API key if present
		String apiKey = embeddingServer.getApiKey();
		// The Authorization header is sent only for a non-blank key, so a keyless local server
		// gets no header.
		if (apiKey != null && !apiKey.isBlank()) {
			requestBuilder.header( "Authorization", "Bearer " + apiKey );
		}
		
		HttpRequest request = requestBuilder.build();
		
		try {
			// Send request
			HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
			
			// Check response status before parsing
			if ( response.statusCode() != 200 ) { log.error("Embedding request failed!");
				log.error("Status code: " + response.statusCode());
				log.error("Response body: " + response.body());
				log.error("Text length: " + text.length() + " characters");
				log.error("Text preview: " + text.substring(0, Math.min(200, text.length())));

				throw new IOException("Embedding service returned status " +
					response.statusCode() + ": " + response.body());
			}
			
			// Parse response
			JsonObject jsonResponse = JsonParser.parseString( response.body() ).getAsJsonObject();
			log.debug("Response status: " + response.statusCode());

			// Extract embedding - try different formats
			JsonArray vectorArray = jsonResponse.getAsJsonArray( "embedding" );
			// An empty "embedding" array stays non-null, so neither fallback below runs and the
			// emptiness check later throws.
			if ( vectorArray != null && vectorArray.size() > 0) { log.debug("Embedding vector size: " + vectorArray.size());
				log.debug("First 5 values: [");
				for (int i = 0; i < Math.min(5, vectorArray.size()); i++) {
					if (i > 0) {
						log.debug(", ");
					}
					log.debug(String.format("%.4f", vectorArray.get(i).getAsDouble()));
				}
				log.debug("]");
			}

			// Try "embeddings" array
			if ( vectorArray == null ) {
				JsonArray embeddingArray = jsonResponse.getAsJsonArray( "embeddings" );
				if ( embeddingArray != null && embeddingArray.size() > 0 ) {
					// Only the first vector is used, since a single input string is sent.
					vectorArray = embeddingArray.get( 0 ).getAsJsonArray();
				}
			}
			
			// Try OpenAI format with data array
			if ( vectorArray == null ) {
				JsonArray data = jsonResponse.getAsJsonArray( "data" );
				if ( data != null && data.size() > 0 ) {
					vectorArray = data.get( 0 ).getAsJsonObject().getAsJsonArray( "embedding" );
				}
			}
			
			// This also catches a present but empty array from any of the three shapes.
			if ( vectorArray == null || vectorArray.size() == 0 ) {
				throw new IOException( "No embedding returned from service. Response: " + response.body() );
			}
			
			// Convert to double array
			double[] embedding = new double[ vectorArray.size() ];
			for ( int i = 0; i < vectorArray.size(); i++ ) {
				embedding[ i ] = vectorArray.get( i ).getAsDouble();
			}
			
			return embedding;
			
		} catch ( InterruptedException e ) {
			// The interrupt flag is restored before wrapping, so callers still see that the thread
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException( "Request interrupted", e );
		}
	}
}
