package com.mux.stats.sdk.core.util;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * POSTs a JSON body gzip-compressed, with the caller's headers (which declare the encoding).
 */
public class HttpPoster {

    /**
     * Blocks until the server answers; a status outside 2xx is thrown as an IOException.
     */
    public static void post(URL url, JSONObject body, Hashtable<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Caller headers are set after Content-Type, so a caller header of that name replaces
            // it.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the gzip stream writes its trailer, so the response is read only after this
            // block closes.
            try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // A failing status never reads the body; finally still disconnects.
                throw new IOException("POST " + url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) {
                    // drain, so the connection can be reused
                }
            }
        } finally {
            // Runs on success and on every thrown IOException alike.
            connection.disconnect();
        }
    }
}
