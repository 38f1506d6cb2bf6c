package app.book;

/**
 * 对象池及缓冲区
 *
 * @see ObjectPools#dPool
 * @see ObjectPools#iBuffer
 * @see ObjectPools#iPool
 */

public class ObjectPools {
    /**
     * {@link Holder}对象池，容量为256
     */
    Caches.Cache<Holder> dPool = new Caches.LruCache<>(256);

    /**
     * {@link Slot}对象池，容量为256
     */
    Caches.Cache<Slot> iPool = new Caches.LruCache<>(256);

    /**
     * 长度为32的{@link Slot}缓冲区
     */
    Slot[] iBuffer = new Slot[32];
}
