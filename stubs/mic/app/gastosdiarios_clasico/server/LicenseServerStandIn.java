/*
 * Stand-in for the licence server (R.string.license_server_url), which can't be had here. It binds 127.0.0.1
 * at the configured port and refuses every request: search → 404 not found, insert → 403 not saved.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import mic.app.gastosdiarios_clasico.R;

/**
 * Serves from construction until stop releases the port; a server URL without an explicit port
 * gives -1, which InetSocketAddress rejects with IllegalArgumentException.
 */
public class LicenseServerStandIn {

    private final HttpServer server;

    public LicenseServerStandIn(Context context) throws IOException {
        int port = URI.create(context.getString(R.string.license_server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String form;
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean insert = form.contains("action=insert");
            byte[] body = (insert ? "License not saved" : "License not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(insert ? 403 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
