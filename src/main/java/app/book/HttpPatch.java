/*
 * Reuses HttpPut's body-carrying request but reports PATCH as its HTTP method.
 */
package app.book;

import org.apache.http.client.methods.HttpPut;

/**
 * 以PATCH方法发送的请求
 */

public class HttpPatch extends HttpPut {

    @Override
    public String getMethod() {
        return "PATCH";
    }

    public HttpPatch(String url) {
        super(url);
    }
}
