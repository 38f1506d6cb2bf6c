/*
 * Tracks a pooled InfoRecord for each RecyclerView ViewHolder, whose bit flags and pre/post
 * ItemHolderInfo describe the holder before and after a layout, and keeps a separate map from item
 * id to holder. The add methods create a record on first use and OR in their flag; popChangedInfo
 * and removeViewHolder take information out. processViewInfos drains every record, passes each to
 * one ProcessCallback method chosen by its flags, and then returns the record to a static pool of
 * 20 that all stores share.
 */
package app.book;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;

/**
 * 跟踪{@link RecyclerView}中各ViewHolder在布局前后的信息，
 * 并通过回调按记录的状态分别处理
 */
public class ViewInfoStore {

    /**
     * 每个ViewHolder对应的状态记录
     */
    final ArrayMap<RecyclerView.ViewHolder, InfoRecord> infoMap =
            new ArrayMap<RecyclerView.ViewHolder, InfoRecord>();

    /**
     * 按item id保存的ViewHolder
     */
    final LongSparseArray<RecyclerView.ViewHolder> holderById =
            new LongSparseArray<>();

    /**
     * 将ViewHolder标记为在布局中消失
     *
     * @param holder The ViewHolder whose information is being saved
     */
    public void addToPreLayout(RecyclerView.ViewHolder holder) {
        // A record is created only on first use, so a holder keeps one record across several add
        // calls, and each call adds just its own flag bits.
        InfoRecord record = infoMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }
        record.flags |= FLAG_DISAPPEARED;
    }

    /**
     * Only the disappeared bit is cleared; the record stays in the map even when its flags drop to
     * zero, until processViewInfos or removeViewHolder recycles it.
     */
    public void removeFromPreLayout(RecyclerView.ViewHolder holder) {
        InfoRecord record = infoMap.get(holder);
        if (record != null) {
            record.flags &= ~FLAG_DISAPPEARED;
        }
    }

    /**
     * 将ViewHolder从按id保存的列表和状态记录中移除，并回收其记录
     *
     * @param holder The ViewHolder to remove.
     */
    public void removeViewHolder(RecyclerView.ViewHolder holder) {
        // The search goes by value because the map is keyed by item id; it stops at the first
        // match from the end, so one entry for the holder is removed.
        for (int i = holderById.size() - 1; i >= 0; i--) {
            if (holder == holderById.valueAt(i)) {
                holderById.removeAt(i);
                break;
            }
        }
        InfoRecord info = infoMap.remove(holder);
        if (info != null) {
            // Recycling resets the record and hands it back to the shared pool, so it must not be
            // used afterwards.
            InfoRecord.recycle(info);
        }
    }

    /**
     * Get ViewHolder by id.
     */
    public RecyclerView.ViewHolder getHolderByItemId(long itemId) {
        return holderById.get(itemId);
    }

    public void putHolderByItemId(long itemId, RecyclerView.ViewHolder holder) {
        holderById.put(itemId, holder);
    }

    /**
     * 按状态处理并回收所有记录
     *
     * @param callback 处理每条记录的回调
     */
    public void processViewInfos(ProcessCallback callback) {
        // The loop runs backwards because removeAt shifts later entries down; going from the end
        // keeps the remaining indices valid while the map is emptied.
        for (int index = infoMap.size() - 1; index >= 0; index--) {
            RecyclerView.ViewHolder viewHolder = infoMap.keyAt(index);
            InfoRecord record = infoMap.removeAt(index);
            // Branches are tried in order and only the first match runs. For example, flags
            // APPEAR|PRE|POST = 14 fail the first two tests (14&3 is 2, and the disappeared bit is
            // unset), then reach processAppeared; PRE|POST = 12 reaches processPersistent.
            if ((record.flags & FLAG_APPEAR_AND_DISAPPEAR) == FLAG_APPEAR_AND_DISAPPEAR) {
                // 同时带有出现和消失两个标记，作为移除处理
                callback.processRemoved(viewHolder);
            } else if ((record.flags & FLAG_DISAPPEARED) != 0) {
                // 在布局中被标记为消失
                callback.processDisappeared(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_APPEAR_PRE_AND_POST) == FLAG_APPEAR_PRE_AND_POST) {
                // 在预布局中出现，并且在PreLayout和PostLayout中都有
                callback.processAppeared(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_PRE_AND_POST) == FLAG_PRE_AND_POST) {
                // 在PreLayout和PostLayout中都有显示这个项目
                callback.processPersistent(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_PRE) != 0) {
                // 出现在PreLayout但在PostLayout中没有，就删除
                callback.processDisappeared(viewHolder, record.preInfo, null);
            } else if ((record.flags & FLAG_POST) != 0) {
                // 出现在PostLayout而不在PreLayout中，就增加
                callback.processAppeared(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_APPEAR) != 0) {
                // 只在预布局中出现，不做处理
            }
            // Each drained record goes back to the pool, including one that no branch handled.
            InfoRecord.recycle(record);
        }
    }

    /**
     * 取出并清除ViewHolder的预布局信息
     *
     * @param holder 要取出信息的ViewHolder
     * @return 预布局信息，没有时返回null
     */
    public RecyclerView.ItemAnimator.ItemHolderInfo popChangedInfo(RecyclerView.ViewHolder holder) {
        // indexOfKey finds the entry once, so the record can be read and removed by index without
        // a second lookup.
        final int index = infoMap.indexOfKey(holder);
        if (index < 0) {
            return null;
        }
        final InfoRecord record = infoMap.valueAt(index);
        if (record != null && (record.flags & FLAG_PRE) != 0) {
            record.flags &= ~FLAG_PRE;
            final RecyclerView.ItemAnimator.ItemHolderInfo ret = record.preInfo;
            // The record is removed and recycled only when no flag is left. For example, PRE alone
            // (4) becomes 0 here and is dropped, while PRE|POST (12) becomes POST (8) and stays.
            if (record.flags == 0) {
                infoMap.removeAt(index);
                InfoRecord.recycle(record);
            }
            return ret;
        }
        return null;
    }

    /**
     * 将预布局信息添加到跟踪中
     *
     * @param holder The ViewHolder whose information is being saved
     * @param info   The information to save
     */
    public void addToChangeInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = infoMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }
        // preInfo is overwritten, so a later call replaces earlier info; addToPreInfo writes the
        // same field.
        record.preInfo = info;
        record.flags |= FLAG_PRE;
    }

    /**
     * 记录在预布局中出现的ViewHolder信息
     *
     * @param holder The ViewHolder whose information is being saved
     * @param info   The information to save
     */
    public void addToPreInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = infoMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }
        record.flags |= FLAG_APPEAR;
        record.preInfo = info;
    }

    /**
     * Drops all records and id entries without putting the records back into the pool.
     */
    public void clear() {
        infoMap.clear();
        holderById.clear();
    }

    /**
     * ViewHolder是否带有预布局信息
     */
    public boolean isChangedHolder(RecyclerView.ViewHolder holder) {
        final InfoRecord record = infoMap.get(holder);
        // Only the PRE bit counts here; a record holding just APPEAR or POST returns false.
        return record != null && (record.flags & FLAG_PRE) != 0;
    }

    /**
     * 将后布局信息添加到跟踪中
     *
     * @param holder The ViewHolder whose information is being saved
     * @param info   The information to save
     */
    public void addToPostInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = infoMap.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            infoMap.put(holder, record);
        }
        record.postInfo = info;
        record.flags |= FLAG_POST;
    }

    /**
     * Drains the static pool that every store shares; records still held in any infoMap are not
     * touched and can be released into the pool later.
     */
    public void onDetach() {
        InfoRecord.clearPool();
    }

    /**
     * 处理ViewInfoStore中记录的回调
     */
    public interface ProcessCallback {
        void processDisappeared(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo info, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);

        void processAppeared(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo info);

        void processPersistent(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);

        void processRemoved(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * 记录中用于跟踪ViewHolder状态的标记
     */
    static final int FLAG_DISAPPEARED = 1;
    static final int FLAG_APPEAR = 1 << 1;
    private static final int FLAG_PRE = 1 << 2;
    private static final int FLAG_POST = 1 << 3;
    /**
     * Combined masks are compared with equality after AND, so every bit must be set, e.g.
     * APPEAR_AND_DISAPPEAR is 3 and PRE_AND_POST is 12.
     */
    private static final int FLAG_APPEAR_AND_DISAPPEAR = FLAG_APPEAR | FLAG_DISAPPEARED;
    private static final int FLAG_PRE_AND_POST = FLAG_PRE | FLAG_POST;
    static final int FLAG_APPEAR_PRE_AND_POST = FLAG_APPEAR | FLAG_PRE | FLAG_POST;

    static class InfoRecord {
        int flags;
        RecyclerView.ItemAnimator.ItemHolderInfo preInfo;
        RecyclerView.ItemAnimator.ItemHolderInfo postInfo;
        /**
         * Static, so all stores share up to 20 idle records.
         */
        static Pools.Pool<InfoRecord> pool = new Pools.SimplePool<>(20);

        private InfoRecord() {
        }

        static InfoRecord obtain() {
            InfoRecord record = pool.acquire();
            // A new record is created when the pool is empty.
            return (record == null) ? new InfoRecord() : record;
        }

        /**
         * Resetting the flags and both infos before release means an obtained record starts blank,
         * which the add methods rely on when they OR in flags.
         */
        static void recycle(InfoRecord record) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            pool.release(record);
        }

        /**
         * Acquires until the pool returns null, discarding each record so the pool ends empty.
         */
        static void clearPool() {
            //noinspection StatementWithEmptyBody
            while (pool.acquire() != null) ;
        }
    }
}
