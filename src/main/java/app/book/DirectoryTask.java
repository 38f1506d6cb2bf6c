/*
 * Fetches a book's directory off the UI thread and passes it to a DirectoryCallback on the UI
 * thread. params[0] is the book id, and the GET carries the stored access token. Any request or
 * parse failure yields a null result, which still reaches the callback.
 */
package app.book;

import android.os.AsyncTask;

import org.json.JSONObject;

public class DirectoryTask extends AsyncTask {

	BookDirectoryFragment.DirectoryCallback callback;

	public DirectoryTask(BookDirectoryFragment.DirectoryCallback callback) {
		this.callback = callback;
	}

	protected JSONObject fetchDirectory(String... params) {
		JSONObject result = null;
		String url = "https://api.reader.example/v3/books/directory?book_id="
				+ params[0];
		HttpGetClient getClient = new HttpGetClient();
		try {
			String response = getClient.get(url,
					BookManager.INSTANCE.getAccessToken());
			result = new JSONObject(response);
		} catch (Exception e) {
		}
		return result;
	}

	protected Object doInBackground(Object[] params) {
		return fetchDirectory((String[]) params);
	}

	protected void dispatchResult(JSONObject result) {
		super.onPostExecute(result);
		callback.onDirectoryResult(result);
	}

	protected void onPostExecute(Object result) {
		dispatchResult((JSONObject) result);
	}

}
