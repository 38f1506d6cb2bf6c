/*
 * Requests go to one three-thread pool shared by all instances; fetch checks the memory cache,
 * then the file cache, then downloads through BitmapLoader, and stores downloads back when caching
 * is on. The memory cache is static too, so a picture loaded by one instance is returned by
 * another. Callbacks arrive in completion order, not request order.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the main thread and hands each to its callback on the main thread. With the
 * cache switched on, pictures are kept in memory and, when a cache folder is set, as files there.
 */
public class AsyncImageLoader {

    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap image, String url);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean cacheEnabled;
    private String cacheDir;

    /**
     * The context is not kept; the constructor does nothing.
     */
    public AsyncImageLoader(Context context) {
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * useCache lets this request take a picture that is already cached.
     */
    public void loadImage(final String url, final boolean useCache, final ImageLoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reading the cache needs both the per-call flag and the instance switch; storing,
                // in fetch, needs only the switch.
                final Bitmap bitmap = fetch(url, useCache && cacheEnabled);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(bitmap, url);
                    }
                });
            }
        });
    }

    private Bitmap fetch(String url, boolean useCache) {
        if (url == null) {
            return null;
        }
        // The file name comes from Md5Util.hash(url) inside cacheDir; with no cacheDir only the
        // memory cache is used.
        File file = cacheDir == null ? null : new File(cacheDir, Md5Util.hash(url));
        if (useCache) {
            Bitmap cached = memoryCache.get(url);
            // A picture found on disk is returned without being put into the memory cache.
            if (cached == null && file != null && file.exists()) {
                cached = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = BitmapLoader.load(url);
        // Stored even when useCache was false, so a forced reload replaces the cached copy.
        if (bitmap != null && cacheEnabled) {
            memoryCache.put(url, bitmap);
            if (file != null) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality 100 has no effect; a failed write is printed
                    // and the picture is still returned.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
