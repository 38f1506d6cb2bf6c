package app.book;

/**
 * ObjectPools中缓存的对象
 */
public class Holder {
}
