package app;

import java.util.List;
import java.util.Map;

/**
 * The bookshelf's cover callback: ImageDownloadTask hands it [{"bitmap": Bitmap}].
 */
public class ImageLoader {

    public interface ImageCallback {
        void onImageLoaded(List<Map<String, Object>> result);
    }
}
