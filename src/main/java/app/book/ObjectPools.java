package app.book;

import android.support.v4.util.Pools;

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
    Pools.Pool<Holder> dPool = new Pools.SimplePool<>(256);

    /**
     * {@link Slot}对象池，容量为256
     */
    Pools.Pool<Slot> iPool = new Pools.SimplePool<>(256);

    /**
     * 长度为32的{@link Slot}缓冲区
     */
    Slot[] iBuffer = new Slot[32];
}
