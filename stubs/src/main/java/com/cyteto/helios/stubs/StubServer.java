package com.cyteto.helios.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The HTTP server under each stand-in: one handler for every path, on the loopback address. */
final class StubServer {

    /** A request a stand-in refuses, with the HTTP status of the refusal. */
    static final class HttpError extends Exception {
        final int status;

        HttpError( int status, String message ) {
            super( message );
            this.status = status;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts serving; port 0 picks a free port. */
    StubServer( int port, HttpHandler handler ) throws IOException {
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", handler );
        server.setExecutor( executor );
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop( 0 );
        executor.shutdownNow();
    }

    static void send( HttpExchange exchange, int status, JsonObject body ) throws IOException {
        byte[] bytes = body.toString().getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json" );
        exchange.sendResponseHeaders( status, bytes.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( bytes );
        }
    }
}
