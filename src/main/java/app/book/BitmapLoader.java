/*
 * Opens a plain HttpURLConnection per call with 10 s connect and 20 s read timeouts, decodes the
 * body only on status 200, and disconnects in finally.
 */
package app.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture; null when the address is missing or the download or decoding fails.
 */
public class BitmapLoader {

    public static Bitmap load(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any other status, such as 204 or 404, yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, so a 200 reply that is not an
            // image also gives null.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same as load.
     */
    public static Bitmap loadBitmap(String url) {
        return load(url);
    }
}
