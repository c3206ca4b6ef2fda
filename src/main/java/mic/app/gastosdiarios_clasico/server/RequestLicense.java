/*
 * Sends licence requests to one server address taken from resources and hands the answer back to
 * the caller. insert and search turn their arguments into name/value pairs. post encodes them as a
 * form body on a background thread, and read collects the reply body. The result is then posted to
 * the listener through a main-looper Handler. A static single-thread executor is shared by every
 * instance, so requests run one at a time in the order they were made.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;

/**
 * Client of the licence server (address: R.string.license_server_url). Each request is a form POST
 * run off the main thread; the listener gets (true, body) on HTTP 200, else (false, message), on the main thread.
 */
public class RequestLicense {

    public interface OnResultListener {
        void onResult(boolean success, String message);
    }

    /**
     * Static, so requests from all instances queue on one thread and finish in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RequestLicense(Context context) {
        url = context.getString(R.string.license_server_url);
    }

    public void insert(String email, String orderId, String purchaseToken, OnResultListener listener) {
        post(listener, "action", "insert", "email", email, "order_id", orderId, "purchase_token", purchaseToken);
    }

    public void search(String email, OnResultListener listener) {
        post(listener, "action", "search", "email", email);
    }

    private void post(OnResultListener listener, String... params) {
        EXECUTOR.execute(() -> {
            boolean success = false;
            String message;
            try {
                StringBuilder form = new StringBuilder();
                // params alternate name, value. Values are URL-encoded and names are written as
                // given; for example, search("a b@c") gives action=search&email=a+b%40c.
                for (int i = 0; i < params.length; i += 2) {
                    if (i > 0) form.append('&');
                    form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request. Only 200 counts as success, so any other
                // status, other 2xx codes included, reports false.
                success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                // The error stream is null when the server sent no body, and the message then
                // becomes a status line such as "HTTP 500".
                message = in == null ? "HTTP " + connection.getResponseCode() : read(in);
                connection.disconnect();
            } catch (Exception e) {
                success = false;
                // Any failure lands here, such as a timeout or a null value given to URLEncoder. A
                // null exception message arrives as the text "null".
                message = String.valueOf(e.getMessage());
            }
            // Copied to effectively final locals so the main-thread lambda can capture them.
            boolean result = success;
            String text = message;
            handler.post(() -> listener.onResult(result, text));
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1; the outer try closes the stream handed in.
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
    }
}
