/*
 * post and the package's send run one blocking HttpURLConnection request: parameters are appended
 * to the url, headers set, an optional UTF-8 body written, and the reply read fully as UTF-8 text.
 * Replies with status 400 or above are read from the error stream, so callers get the server's
 * error body instead of an exception.
 */
package app.book;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a JSON body with the given headers and returns the reply body as text, whatever its status.
 * Any failure to reach the server is reported as ConnectTimeoutException, which every caller handles.
 */
public class HttpPostClient {

    public String post(String url, Map<String, String> params, Map<String, String> headers, String jsonBody)
            throws ConnectTimeoutException {
        return send("POST", url, params, headers, jsonBody);
    }

    static String send(String method, String url, Map<String, String> params, Map<String, String> headers,
                       String body) throws ConnectTimeoutException {
        HttpURLConnection connection = null;
        try {
            StringBuilder target = new StringBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    target.append(target.indexOf("?") < 0 ? '?' : '&')
                            .append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
            connection = (HttpURLConnection) new URL(target.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Output is enabled only when there is a body, so a GET with a null body sends none.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Below 400 the normal stream is read; otherwise the error stream, which may be null,
            // and then the reply is empty.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } catch (IOException e) {
            // Every IOException, a malformed url included, becomes ConnectTimeoutException with
            // the original as its cause and method plus url in the message.
            ConnectTimeoutException timeout = new ConnectTimeoutException(method + " " + url + ": " + e);
            timeout.initCause(e);
            throw timeout;
        } finally {
            // Disconnecting in finally releases the connection on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
