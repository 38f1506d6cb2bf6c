package app.book;

/**
 * ObjectPools中缓存和缓冲的对象
 */
public class Slot {
}
