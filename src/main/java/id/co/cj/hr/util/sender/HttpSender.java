/*
 * Sends one HTTP request through HttpURLConnection, built from the settings map that the
 * constructor keeps. send reads each setting through get, which turns a missing one into "". By
 * method, it places the parameters in the query string or the body, applies timeouts,
 * authorization and headers, and returns the body as UTF-8 text. A status of 400 or above ends in
 * an IOException.
 */
package id.co.cj.hr.util.sender;

import android.util.Base64;

import id.co.cj.hr.util.HRUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request described by a map of settings:
 * url; request-method (GET puts "parameters" in the query string, POST and PUT send them as the
 * body); content-type; headers (Map of String to String); connect-timeout and read-timeout in
 * seconds; basic-auth ("" for none, else user:password).
 */
public class HttpSender {

    private final Map<String, Object> conf;

    public HttpSender(Map<String, Object> conf) {
        this.conf = conf;
    }

    /**
     * Returns the reply's body; throws when the request fails or the server answers with an error
     * status.
     */
    public String send() throws IOException {
        // Upper-casing lets callers write "post" or "get"; every method other than GET sends the
        // parameters as the body.
        String method = get("request-method").toUpperCase();
        String parameters = get("parameters");
        String url = get("url");
        boolean hasBody = !method.equals("GET");
        if (!hasBody && !parameters.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + parameters;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // A missing or non-numeric setting gives 0, which HttpURLConnection takes as no
            // timeout at all.
            connection.setConnectTimeout(seconds("connect-timeout"));
            connection.setReadTimeout(seconds("read-timeout"));
            if (!get("content-type").isEmpty()) {
                connection.setRequestProperty("Content-Type", get("content-type"));
            }
            if (!get("basic-auth").isEmpty()) {
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(get("basic-auth").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // The headers are set after Content-Type and Authorization, so an entry with the same
            // name replaces those values.
            @SuppressWarnings("unchecked")
            Map<String, String> headers = (Map<String, String>) conf.get("headers");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (hasBody) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(parameters.getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request and reads the status; an error status stops here,
            // and the message names the url without its added query.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + get("url"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on return and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    private String get(String key) {
        return HRUtil.toString(conf.get(key));
    }

    private int seconds(String key) {
        // For example, "30" gives 30000 milliseconds.
        return HRUtil.toInt(get(key)) * 1000;
    }
}
