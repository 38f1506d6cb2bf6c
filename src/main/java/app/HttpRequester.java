package app;

import app.book.HttpPostClient;

import org.apache.http.conn.ConnectTimeoutException;

import java.util.Map;

/**
 * Posts a JSON body with the given headers (the genuine-copy bind).
 */
public class HttpRequester extends HttpPostClient {

    public String request(String url, Map<String, String> params, Map<String, String> headers, String body)
            throws ConnectTimeoutException {
        return post(url, params, headers, body);
    }
}
