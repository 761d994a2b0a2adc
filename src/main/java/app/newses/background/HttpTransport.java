/*
 * Sends each request over HttpURLConnection with a bearer token, a JSON Accept header and
 * 30-second connect and read timeouts. When a body is given, it is written as UTF-8 JSON. The
 * status and the response or error body come back as text, and the connection is disconnected in
 * every case.
 */
package app.newses.background;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The production transport, built on plain HttpURLConnection.
 */
final class HttpTransport implements BackgroundFetch.Transport {

    private static final int TIMEOUT_MS = 30_000;

    @Override
    public BackgroundFetch.Response send(String method, String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Marks the request as coming from the mobile client.
            connection.setRequestProperty("X-RSS-Client", "mobile");
            // GET requests pass a null body, so no output stream is opened for them.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which can be null and
            // then gives an empty body.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = stream == null ? "" : read(stream);
            return new BackgroundFetch.Response(status, response);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            // Copies the stream in 16 KiB chunks and decodes once at the end, so a multi-byte
            // character split across chunks still decodes correctly.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
