package app.book;

/**
 * 对象缓存
 */
public class Caches {

    public interface Cache<T> {
    }

    /**
     * 最多保存capacity个对象的缓存
     */
    public static class LruCache<T> implements Cache<T> {
        final int capacity;

        public LruCache(int capacity) {
            this.capacity = capacity;
        }
    }
}
