/*
 * Stand-in for the remote Atoti Limits server: a small HTTP server on localhost that answers what
 * the connector calls. It gives its start time on the ping URL and keeps the connection
 * properties that a connecting Atoti Server sends it.
 */
package com.ixdaro.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The Limits server stand-in, started on a port of localhost. */
public class LimitsServerStandIn {

    private final long startTime = System.currentTimeMillis();
    private final HttpServer server;
    private volatile String connectionProperties;

    /** Starts the server on the port of localhost. */
    public LimitsServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ixdaro/limits/rest/v2/startup", exchange ->
                answer(exchange, "GET", 200, Long.toString(startTime)));
        server.createContext("/limits/rest/v2/limits/autoconfig/connect", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Jwt ")) {
                answer(exchange, "PUT", 401, "false");
                return;
            }
            connectionProperties = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.getLogger(LimitsServerStandIn.class.getName())
                    .log(System.Logger.Level.INFO, "Limits stand-in received the connection properties {0}", connectionProperties);
            answer(exchange, "PUT", 200, "true");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String method, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!method.equals(exchange.getRequestMethod())) {
            status = 405;
            bytes = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The JSON connection properties last received, null before any connection. */
    public String getConnectionProperties() {
        return connectionProperties;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }
}
