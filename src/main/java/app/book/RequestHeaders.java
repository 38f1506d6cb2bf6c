package app.book;

import java.util.HashMap;
import java.util.Map;

/**
 * The JSON request headers that the screens otherwise build by hand, with the bearer token.
 */
public class RequestHeaders {

    public static Map<String, String> create(String token) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Weixue-Version", "ARD 1.0.1");
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    public static Map<String, String> build(String token) {
        return create(token);
    }

    public static Map<String, String> createHeaders(String token) {
        return create(token);
    }
}
