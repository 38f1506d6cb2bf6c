/*
 * Each with() call makes a fresh builder; load must come before into, which starts an
 * AsyncImageLoader with caching on but no cache folder, so pictures are kept only in the memory
 * cache shared by all loaders.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ImageLoader.with(context).load(url).into(imageView): shows the picture once it is downloaded.
 */
public class ImageLoader {

    private final Context context;
    private String url;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        AsyncImageLoader loader = new AsyncImageLoader(context);
        loader.setCacheEnabled(true);
        loader.loadImage(url, true, new AsyncImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap image, String url) {
                // A failed download or a null url leaves the view's current image in place.
                if (image != null) {
                    view.setImageBitmap(image);
                }
            }
        });
    }
}
