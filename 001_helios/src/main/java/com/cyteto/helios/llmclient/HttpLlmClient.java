package com.cyteto.helios.llmclient;

import com.cyteto.helios.llm.Message;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What the protocol clients share: the plain chats as the tool chat without tools, and one JSON
 * POST over java.net.http, so that an interrupt of the calling thread ends the wait.
 */
abstract class HttpLlmClient implements LlmClient, ToolChatClient {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    protected final LlmClientConfig config;

    protected HttpLlmClient( LlmClientConfig config ) {
        this.config = config;
    }

    @Override
    public String getModelId() {
        return config.getModel();
    }

    @Override
    public ChatResponse chat( String systemPrompt, String userMessage ) throws IOException {
        return chat( systemPrompt, List.of(), userMessage );
    }

    @Override
    public ChatResponse chat( String systemPrompt, List<Message> history, String userMessage ) throws IOException {
        List<ToolChatMessage> messages = new ArrayList<>();
        for ( Message m : history ) {
            messages.add( m.getRole() == Message.Role.USER
                    ? ToolChatMessage.user( m.getContent() ) : ToolChatMessage.assistant( m.getContent(), null ) );
        }
        messages.add( ToolChatMessage.user( userMessage ) );
        ToolChatResponse response = chat( systemPrompt, messages, null );
        return new ChatResponse( response.getText(), response.getTokenUsage() );
    }

    /** True when an API key is set; a blank key counts as none. */
    protected boolean hasApiKey() {
        return config.getApiKey() != null && !config.getApiKey().isBlank();
    }

    /**
     * POSTs the body as JSON and hands the answer to the protocol's codec. A status outside 2xx is
     * an IOException with "HTTP <status>" in its message; an answer the codec cannot read is one
     * too.
     */
    protected ToolChatResponse post( String url, Map<String, String> headers, JsonObject body,
                                     Function<JsonObject, ToolChatResponse> codec ) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url ) )
                .header( "Content-Type", "application/json" )
                .POST( HttpRequest.BodyPublishers.ofString( body.toString() ) );
        headers.forEach( request::header );
        HttpResponse<String> response;
        try {
            response = HTTP.send( request.build(), HttpResponse.BodyHandlers.ofString() );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException( "Interrupted while waiting for " + url );
        } catch ( IOException e ) {
            // A refused connection comes without a message of its own.
            throw new IOException( "No answer from " + url + ": " + e, e );
        }
        if ( response.statusCode() < 200 || response.statusCode() > 299 ) {
            throw new IOException( "HTTP " + response.statusCode() + " from " + url + ": " + response.body() );
        }
        try {
            return codec.apply( JsonParser.parseString( response.body() ).getAsJsonObject() );
        } catch ( RuntimeException e ) {
            throw new IOException( "Malformed response from " + url + ": " + e.getMessage(), e );
        }
    }
}
