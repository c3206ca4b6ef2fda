// Stand-in for the Google Drive v3 service, which can't be reached here: a local HTTP server on 127.0.0.1
// that keeps files and folders in memory and answers the Drive v3 calls the app makes through the real
// google-api-services-drive client (files create with resumable media upload, update, delete, list, get
// alt=media). Point a client at it with Drive.Builder.setRootUrl(getRootUrl()).
package com.google.drive.local;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDrive implements AutoCloseable {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload" + FILES;
    private static final Pattern QUERY = Pattern.compile("mimeType='([^']*)'(?: and '([^']*)' in parents)?");
    private final GsonFactory json = GsonFactory.getDefaultInstance();
    private final HttpServer server;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private int lastId;

    public LocalDrive() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * No authorization is checked and the fields parameter is ignored, so every reply carries all
     * stored metadata; Drive requires an OAuth token and trims replies to the requested fields.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();

        if (path.equals(FILES) && method.equals("POST")) {
            reply(exchange, create(body));
        } else if (path.equals(UPLOAD) && method.equals("POST")) {
            // Resumable upload, first step: keep the metadata and name the URL that takes the content.
            String id = create(body).getId();
            exchange.getResponseHeaders().add("Location", getRootUrl() + UPLOAD.substring(1) + "?upload_id=" + id);
            exchange.sendResponseHeaders(200, -1);
        } else if (path.equals(UPLOAD) && method.equals("PUT")) {
            String id = query.substring(query.indexOf("upload_id=") + 10);
            contents.put(id, body);
            reply(exchange, files.get(id));
        } else if (path.equals(FILES) && method.equals("GET")) {
            // Only mimeType='…' with an optional single parents clause is understood, and all
            // matches come in one page; Drive accepts its full query language and pages results.
            Matcher matcher = QUERY.matcher(query);
            matcher.find();
            List<File> found = new ArrayList<>();
            for (File file : files.values()) {
                if (file.getMimeType().equals(matcher.group(1))
                        && (matcher.group(2) == null || file.getParents().contains(matcher.group(2)))) {
                    found.add(file);
                }
            }
            reply(exchange, new FileList().setFiles(found));
        } else {
            String id = path.substring(FILES.length() + 1);
            if (!files.containsKey(id)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("GET")) {
                byte[] content = contents.get(id);
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
            } else if (method.equals("DELETE")) {
                files.remove(id);
                contents.remove(id);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // files.update: PATCH, sent by the client as POST with X-HTTP-Method-Override.
                File file = files.get(id);
                File changes = json.fromString(new String(body, StandardCharsets.UTF_8), File.class);
                // Only name and mimeType are copied, and one the patch omits becomes null; Drive's
                // PATCH changes just the fields sent.
                file.setName(changes.getName()).setMimeType(changes.getMimeType());
                reply(exchange, file);
            }
        }
    }

    private File create(byte[] metadata) throws IOException {
        File file = json.fromString(new String(metadata, StandardCharsets.UTF_8), File.class);
        file.setId("id" + ++lastId);
        files.put(file.getId(), file);
        contents.put(file.getId(), new byte[0]);
        return file;
    }

    private void reply(HttpExchange exchange, Object data) throws IOException {
        byte[] bytes = json.toString(data).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
