/*
 * Serves a folder in the shape of Graph drive requests; unlike Graph it ignores the HTTP method
 * and the query string, so a POST or a $select request is answered like a plain GET.
 */
package com.cyteto.helios.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;

import static com.cyteto.helios.stubs.StubServer.send;

/**
 * Stand-in for Microsoft Graph (SharePoint / OneDrive): serves a local folder as the drive of
 * "me", and its subfolder sites/{site} as the drive of that site (sites/{site}/drive/...). It
 * answers what helios' SharePoint providers call, relative to its base URL http://host:port/:
 * <ul>
 *   <li>GET me/drive/root/children and me/drive/items/{id}/children: {"value":[{id, name, size,
 *       file:{mimeType} | folder:{childCount}}]}</li>
 *   <li>GET me/drive/items/{id}: the item's metadata; GET me/drive/items/{id}/content: its bytes</li>
 * </ul>
 * An item id is the URL-safe Base64 of its path below its drive's folder. Every request needs an
 * "Authorization: Bearer ..." header (any token), else 401.
 */
public class GraphStub {

    private static final String ITEMS = "/me/drive/items/";

    private final Path folder;
    private final StubServer server;

    private GraphStub( int port, Path folder ) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = new StubServer( port, this::handle );
    }

    public static GraphStub start( int port, Path folder ) throws IOException {
        return new GraphStub( port, folder );
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main( String[] args ) throws IOException {
        GraphStub stub = start( Integer.parseInt( args[0] ), Path.of( args[1] ) );
        System.out.println( "Graph stand-in on http://127.0.0.1:" + stub.getPort() + "/ serving " + stub.folder );
    }

    private void handle( HttpExchange exchange ) throws IOException {
        try ( exchange ) {
            String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
            // Any non-empty bearer token passes here, while Graph validates the token and answers
            // an invalid one with 401 InvalidAuthenticationToken.
            if ( auth == null || !auth.startsWith( "Bearer " ) || auth.length() <= 7 ) {
                sendError( exchange, 401, "InvalidAuthenticationToken", "Access token is empty." );
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Path root = folder;
            int drive = path.indexOf( "/drive/" );
            if ( path.startsWith( "/sites/" ) && drive > 0 ) {
                root = folder.resolve( path.substring( 1, drive ) ).normalize();
                path = "/me" + path.substring( drive );
            }
            if ( path.equals( "/me/drive/root/children" ) ) {
                send( exchange, 200, children( root, root ) );
                return;
            }
            if ( path.startsWith( ITEMS ) ) {
                String[] parts = path.substring( ITEMS.length() ).split( "/" );
                File item = resolve( root, parts[0] );
                if ( item != null && item.exists() ) {
                    if ( parts.length == 1 ) {
                        send( exchange, 200, describe( root, item ) );
                        return;
                    }
                    if ( parts.length == 2 && parts[1].equals( "children" ) && item.isDirectory() ) {
                        send( exchange, 200, children( root, item.toPath() ) );
                        return;
                    }
                    // Graph answers a content request with a 302 redirect to a download URL, while
                    // this stub sends the bytes directly with status 200.
                    if ( parts.length == 2 && parts[1].equals( "content" ) && item.isFile() ) {
                        byte[] bytes = Files.readAllBytes( item.toPath() );
                        exchange.getResponseHeaders().set( "Content-Type", mimeType( item ) );
                        exchange.sendResponseHeaders( 200, bytes.length );
                        exchange.getResponseBody().write( bytes );
                        return;
                    }
                }
            }
            sendError( exchange, 404, "itemNotFound", "The resource could not be found." );
        }
    }

    /** Null for an id that is no valid path inside the drive's folder. */
    private File resolve( Path root, String id ) {
        try {
            String relative = new String( Base64.getUrlDecoder().decode( id ), StandardCharsets.UTF_8 );
            Path path = root.resolve( relative ).normalize();
            return path.startsWith( root ) ? path.toFile() : null;
        }
        catch ( IllegalArgumentException e ) {
            return null;
        }
    }

    private JsonObject children( Path root, Path dir ) {
        JsonArray value = new JsonArray();
        File[] files = dir.toFile().listFiles();
        if ( files != null ) {
            // Graph may split a large child listing into pages linked by @odata.nextLink; here
            // every child comes in one response, sorted by name.
            Arrays.sort( files, Comparator.comparing( File::getName ) );
            for ( File file : files ) {
                value.add( describe( root, file ) );
            }
        }
        JsonObject result = new JsonObject();
        result.add( "value", value );
        return result;
    }

    private JsonObject describe( Path root, File file ) {
        String relative = root.relativize( file.toPath().toAbsolutePath().normalize() ).toString().replace( '\\', '/' );
        JsonObject item = new JsonObject();
        item.addProperty( "id", Base64.getUrlEncoder().withoutPadding().encodeToString( relative.getBytes( StandardCharsets.UTF_8 ) ) );
        item.addProperty( "name", file.getName() );
        if ( file.isDirectory() ) {
            String[] names = file.list();
            JsonObject folderFacet = new JsonObject();
            folderFacet.addProperty( "childCount", names == null ? 0 : names.length );
            item.add( "folder", folderFacet );
        }
        else {
            item.addProperty( "size", file.length() );
            JsonObject fileFacet = new JsonObject();
            fileFacet.addProperty( "mimeType", mimeType( file ) );
            item.add( "file", fileFacet );
        }
        return item;
    }

    private static String mimeType( File file ) {
        String type = URLConnection.guessContentTypeFromName( file.getName() );
        return type != null ? type : "application/octet-stream";
    }

    private static void sendError( HttpExchange exchange, int status, String code, String message ) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty( "code", code );
        error.addProperty( "message", message );
        JsonObject body = new JsonObject();
        body.add( "error", error );
        send( exchange, status, body );
    }
}
