/*
 * Sends one form-encoded POST request, with an optional bearer token and agent header, and returns
 * the whole reply body as a single string. getPostDataString builds the body from the map.
 * sendPostRequest writes that body, then reads either the normal stream or the error stream,
 * depending on the status code. Any exception is printed and the text read so far is returned,
 * which is usually empty. Callers therefore see a failed request much like an empty reply.
 */
package kenya.deriv.deriv.kenya.mpesa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form parameters to the backend and returns the body text of its reply, or an empty string
 * when the request fails.
 */
public class RequestHandler {

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams, String bearer, String agentId) {
        StringBuilder sb = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // The connect wait and the read wait are each capped at 15 seconds. A stalled server
            // ends up in the catch block and yields the text read so far.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Each header is sent only when its value is non-null and non-empty, so a blank token
            // adds no Authorization line.
            if (bearer != null && !bearer.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (agentId != null && !agentId.isEmpty()) {
                conn.setRequestProperty("Agent-Id", agentId);
            }

            try (OutputStream os = conn.getOutputStream()) {
                os.write(getPostDataString(postDataParams).getBytes(StandardCharsets.UTF_8));
            }

            // A status of 400 or more reads the error stream, so error bodies from the backend
            // still reach the caller as text.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String response;
                // readLine strips line breaks, so a body of "a" newline "b" comes back as "ab".
                while ((response = br.readLine()) != null) {
                    sb.append(response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Pairs follow the HashMap's iteration order, not insertion order. A null value is sent as an
     * empty value. URLEncoder turns a space into '+', so {"a": "x y"} becomes "a=x+y".
     */
    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
