package app.book;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Sends a partial update (PATCH) with a JSON body and the given headers, through the client that
 * HttpClientFactory makes; returns the reply body as text.
 */
public class WebTool {

    public String request(String url, Map<String, String> params, Map<String, String> headers, String body)
            throws IOException {
        HttpPatch patch = new HttpPatch(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            patch.setHeader(header.getKey(), header.getValue());
        }
        patch.setEntity(new StringEntity(body, "UTF-8"));
        HttpResponse response = HttpClientFactory.createHttpClient(new BasicHttpParams()).execute(patch);
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
