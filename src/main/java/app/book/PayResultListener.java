/*
 * Receives PayRequestTask's server response on the main thread, or null on failure.
 */
package app.book;

import org.json.JSONObject;

public interface PayResultListener {
    void onResult(JSONObject response);
}
