package app.book;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * GET with the app's JSON headers and the bearer token; returns the reply body as text.
 */
public class HttpGetClient {

    public String get(String url, String token) throws ConnectTimeoutException {
        return HttpPostClient.send("GET", url, null, RequestHeaders.create(token), null);
    }

    public String doGet(String url, String token) throws ConnectTimeoutException {
        return get(url, token);
    }
}
