/*
 * Fetches one book's details with BookManager's access token, parses the reply into a book and its
 * cover address, downloads the cover, and swaps the book into BookManager's shared list. Whatever
 * happens, the callback receives a one-item list with the cover under "bitmap", posted to the main
 * thread. When the request or parsing fails before the download, that value is null.
 */
package app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.book.BitmapLoader;
import app.book.BookInfo;
import app.book.BookManager;
import app.book.BookParser;
import app.book.HttpGetClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fetches a book's details (GET /v2/books/{id}), keeps the book with its cover in BookManager's
 * list, and hands the cover to the callback on the main thread.
 */
public class ImageDownloadTask implements Runnable {

    private final String url;
    private final ImageLoader.ImageCallback callback;

    public ImageDownloadTask(String url, ImageLoader.ImageCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stays null unless the cover download succeeds; the callback below still fires either
        // way.
        Bitmap bitmap = null;
        try {
            String reply = new HttpGetClient().get(url, BookManager.INSTANCE.getAccessToken());
            Pair<BookInfo, String> parsed = BookParser.INSTANCE.parseBookInfo(new JSONObject(reply));
            if (parsed != null) {
                bitmap = BitmapLoader.load(parsed.second);
                parsed.first.setBitmap(bitmap);
                List<BookInfo> books = BookManager.INSTANCE.getBookInfos();
                // Locks the shared list object itself, so other code touching the list must lock
                // the same object for this swap to be atomic.
                synchronized (books) {
                    // Drops every entry with this book's id before appending, so the list keeps
                    // one entry per book and the refreshed one ends up last.
                    for (Iterator<BookInfo> it = books.iterator(); it.hasNext(); ) {
                        if (it.next().getBookId() == parsed.first.getBookId()) {
                            it.remove();
                        }
                    }
                    books.add(parsed.first);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Object> cover = new HashMap<String, Object>();
        cover.put("bitmap", bitmap);
        result.add(cover);
        // A Handler bound to the main looper makes the callback run on the UI thread, whichever
        // thread called run().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(result);
            }
        });
    }
}
