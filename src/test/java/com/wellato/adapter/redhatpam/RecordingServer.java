/*
 * An HttpServer on the loopback address and a free port answers every path with the status,
 * content type and body last set through answer. For each request it records the count, the URI
 * and the Authorization header, so tests can check what the adapter sent.
 */
package com.wellato.adapter.redhatpam;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** A loopback backend that gives the answer it is told to and records the last request. */
class RecordingServer {

    private final HttpServer server;
    /**
     * Until answer is called, every request gets 200 with an empty JSON object.
     */
    private int status = 200;
    private String contentType = "application/json";
    private String body = "{}";
    /**
     * These fields are volatile because the server's handler thread writes them and the test
     * thread reads them.
     */
    volatile int requests;
    volatile URI lastUri;
    volatile String lastAuthorization;

    RecordingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            lastUri = exchange.getRequestURI();
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            // A null body sends no bytes.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null content type leaves the header off the response.
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // A length of -1 tells HttpServer the response has no body, which a 204 answer needs;
            // 0 would instead mean a chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    void answer(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    void stop() {
        server.stop(0);
    }
}
