/*
 * Receives CreateOrderTask's server response on the main thread, or null on failure.
 */
package app.book;

import org.json.JSONObject;

public abstract interface OrderCreatedListener {

	public abstract void onOrderCreated(JSONObject order);

}
