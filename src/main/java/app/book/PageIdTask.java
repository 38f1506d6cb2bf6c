/*
 * Looks up the page id of one chapter off the UI thread and passes the parsed reply to a
 * PageIdCallback on the UI thread. params[0] is the chapter id; a failed request or unparsable
 * body becomes null, which the callback turns into its retry toast.
 */
package app.book;

import android.os.AsyncTask;

import org.json.JSONObject;

public class PageIdTask extends AsyncTask {

	BookDirectoryFragment.PageIdCallback callback;

	public PageIdTask(BookDirectoryFragment.PageIdCallback callback) {
		this.callback = callback;
	}

	protected JSONObject fetchPageId(String... params) {
		JSONObject result = null;
		String url = "https://api.reader.example/v3/books/pageid?id="
				+ params[0];
		HttpGetClient getClient = new HttpGetClient();
		try {
			String response = getClient.get(url,
					BookManager.INSTANCE.getAccessToken());
			result = new JSONObject(response);
			System.out.println(result.toString());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	protected Object doInBackground(Object[] params) {
		return fetchPageId((String[]) params);
	}

	protected void dispatchResult(JSONObject result) {
		super.onPostExecute(result);
		callback.onPageIdResult(result);
	}

	protected void onPostExecute(Object result) {
		dispatchResult((JSONObject) result);
	}

}
