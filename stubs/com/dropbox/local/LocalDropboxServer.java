/*
 * Stand-in for the Dropbox API v2 service (api.dropboxapi.com, content.dropboxapi.com), which can't
 * be reached here. A local HTTP server on 127.0.0.1 keeps files in a folder and answers the calls the
 * app makes through the real dropbox-core-sdk: users/get_current_account, files/list_folder,
 * files/upload, files/download, files/get_metadata (path/not_found for a missing path) and
 * files/delete_v2. start() also installs, once per JVM, a URLStreamHandlerFactory that sends https
 * URLs of the two API hosts to this server; every other URL keeps the JDK's handlers.
 */
package com.dropbox.local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalDropboxServer {

    private static final String PORT = "dropbox.local.port";
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String NOT_FOUND =
            "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    private final HttpServer server;
    private final File root;
    private final String email;

    private LocalDropboxServer(File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", this::handle);
        server.start();
    }

    /** Serves the files under root for an account with this email, and routes the API hosts here. */
    public static LocalDropboxServer start(File root, String email) throws IOException {
        LocalDropboxServer local = new LocalDropboxServer(root, email);
        if (System.getProperty(PORT) == null) {
            Routing routing = new Routing();
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? routing : null);
        }
        System.setProperty(PORT, String.valueOf(local.server.getAddress().getPort()));
        return local;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(3);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String arg = route.equals("files/upload") || route.equals("files/download")
                ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                : new String(body, StandardCharsets.UTF_8);
        File file = resolve(path(arg));
        byte[] content = null;
        String json;

        if (route.equals("users/get_current_account")) {
            json = "{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\",\"name\":{\"given_name\":\"Local\","
                    + "\"surname\":\"User\",\"familiar_name\":\"Local\",\"display_name\":\"Local User\","
                    + "\"abbreviated_name\":\"LU\"},\"email\":" + quote(email) + ",\"email_verified\":true,"
                    + "\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"http://127.0.0.1/\","
                    + "\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
                    + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
        } else if (route.equals("files/upload")) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            json = metadata(file);
        } else if (!file.exists()) {
            send(exchange, 409, NOT_FOUND, null);
            return;
        } else if (route.equals("files/list_folder")) {
            StringBuilder entries = new StringBuilder();
            for (File child : file.listFiles(File::isFile)) {
                entries.append(entries.length() > 0 ? "," : "").append(metadata(child));
            }
            json = "{\"entries\":[" + entries + "],\"cursor\":\"0\",\"has_more\":false}";
        } else if (route.equals("files/download")) {
            content = Files.readAllBytes(file.toPath());
            json = metadata(file);
        } else if (route.equals("files/delete_v2")) {
            json = "{\"metadata\":" + metadata(file) + "}";
            file.delete();
        } else {
            json = metadata(file);
        }
        send(exchange, 200, json, content);
    }

    /** With content, the JSON goes in the Dropbox-API-Result header (download style). */
    private static void send(HttpExchange exchange, int status, String json, byte[] content) throws IOException {
        byte[] out = content != null ? content : json.getBytes(StandardCharsets.UTF_8);
        if (content != null) {
            exchange.getResponseHeaders().add("Dropbox-API-Result", json);
        }
        exchange.getResponseHeaders().add("Content-Type",
                content != null ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** Dropbox paths ignore case: each part matches an existing entry of any case. */
    private File resolve(String path) {
        File file = root;
        for (String part : path.split("/")) {
            File next = new File(file, part);
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(part)) {
                    next = new File(file, names[i]);
                }
            }
            file = part.isEmpty() ? file : next;
        }
        return file;
    }

    private String metadata(File file) {
        String path = "/" + root.toPath().relativize(file.toPath()).toString();
        String time = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\".tag\":\"file\",\"name\":" + quote(file.getName()) + ",\"id\":" + quote("id:" + path)
                + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time
                + "\",\"rev\":\"0123456789abcdef\",\"size\":" + file.length()
                + ",\"path_lower\":" + quote(path.toLowerCase()) + ",\"path_display\":" + quote(path) + "}";
    }

    private static String path(String arg) {
        Matcher matcher = PATH.matcher(arg == null ? "" : arg);
        if (!matcher.find()) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        String text = matcher.group(1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            path.append(c);
        }
        return path.toString();
    }

    /** JSON string, non-ASCII escaped so it is also safe in a header. */
    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : c);
        }
        return json.append('"').toString();
    }

    /** https handler: the two API hosts go to this server over http, other hosts to the JDK's handler. */
    private static final class Routing extends URLStreamHandler {

        // Made before the factory is installed, so URLs built against it keep the JDK's https handler.
        private final URL jdkHttps;

        Routing() throws IOException {
            jdkHttps = new URL("https://localhost/");
        }

        private URL target(URL url) throws IOException {
            String host = url.getHost();
            return host.equals("api.dropboxapi.com") || host.equals("content.dropboxapi.com")
                    ? new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile())
                    : new URL(jdkHttps, url.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }
    }
}
