/*
 * Sends asynchronous GET and JSON POST requests through one shared OkHttp client with a 10-second
 * connect timeout. Each call clones that client, so the bearer-token authenticator it adds stays
 * on that call's copy. enqueue returns at once, and the callback runs on an OkHttp worker thread,
 * not the main thread.
 */
package app.book;

import android.text.TextUtils;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpHelper {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    private static String buildUrl(String url, Map<String, String> params) {
        if (params != null && params.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder(url);
            if(url.indexOf("?")== -1){
            	// The random rd makes each url differ between calls and supplies the leading ?, so
            	// every parameter can follow with &; a url that already has ? gets no rd.
            	stringBuilder.append("?rd="+Math.random());
            }
        	for (Map.Entry<String, String> entry : params.entrySet()) {
        		if(!TextUtils.isEmpty(entry.getKey().trim())){
        			try {
						// A null value throws inside this try, so that parameter is printed and
						// skipped.
						stringBuilder.append("&"+entry.getKey().trim()+"="+URLEncoder.encode(String.valueOf(entry.getValue().trim()), "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
        	}
            return stringBuilder.toString();
        }
        return url;
    }

    public static void getWithToken(String url, final String token, Callback callback) {
        // clone copies the shared client's settings, so the authenticator is set on this copy
        // only.
        OkHttpClient caller = client.clone();
        if (token != null && !token.equals("")) {
            // OkHttp calls authenticate after a 401 reply, so the request first goes out without
            // the header and is retried with it; with no token, the 401 reply reaches the
            // callback.
            caller.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) {
                    return response.request().newBuilder()
                    	.header("Authorization", "Bearer " + token)
                    	.build();
                }

                @Override 
                public Request authenticateProxy(Proxy proxy, Response response) {
                    return null; // Null indicates no attempt to authenticate.
                }
            });
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        caller.newCall(request).enqueue(callback);
    }
    
    
    public static void postJsonWithToken(String url, String json, final String token, Callback callback) {
        OkHttpClient caller = client.clone();
        if (token != null && !token.equals("")) {
            caller.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) {
                    return response.request().newBuilder()
                    	.header("Authorization", "Bearer " + token)
                    	.build();
                }

                @Override 
                public Request authenticateProxy(Proxy proxy, Response response) {
                    return null; // Null indicates no attempt to authenticate.
                }
            });
        }
        // The string is sent as is, labelled as UTF-8 JSON.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        caller.newCall(request).enqueue(callback);
    }

    public static void getWithParamsAndToken(String url, Map<String, String> map, final String token,
            Callback callback) {
        OkHttpClient caller = client.clone();
        if (token != null && !token.equals("")) {
            caller.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) {
                    return response.request().newBuilder()
                    	.header("Authorization", "Bearer " + token)
                    	.build();
                }

                @Override 
                public Request authenticateProxy(Proxy proxy, Response response) {
                    return null; // Null indicates no attempt to authenticate.
                }
            });
        }
        // Parameters go through buildUrl, which adds rd when the url has no ?.
        url = buildUrl(url, map);
        Request request = new Request.Builder()
                .url(url)
                .build();
        caller.newCall(request).enqueue(callback);
    }
}
