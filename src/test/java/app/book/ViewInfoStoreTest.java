/*
 * Checks how the store sorts each view holder's pre-layout and post-layout records into the four
 * ProcessCallback calls. The test class is the callback. Each call is written as the holder's tag,
 * the kind of call, and whether each info argument is the test's own pre or post object. A TreeSet
 * keeps those strings sorted, so the assertions do not depend on the order in which the store
 * walks its holders. A second processViewInfos call checks that processing empties the store.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

/** The RecyclerView's pre- and post-layout records and the callback each combination of them gets. */
@RunWith(RobolectricTestRunner.class)
public class ViewInfoStoreTest implements ViewInfoStore.ProcessCallback {

    /**
     * Sorted, so the expected list reads alphabetically by holder name.
     */
    private final Set<String> calls = new TreeSet<>();
    /**
     * Marker infos: name() recognises them by identity and prints a dash for anything else.
     */
    private final RecyclerView.ItemAnimator.ItemHolderInfo pre = new RecyclerView.ItemAnimator.ItemHolderInfo();
    private final RecyclerView.ItemAnimator.ItemHolderInfo post = new RecyclerView.ItemAnimator.ItemHolderInfo();

    @Test
    public void eachFlagCombinationGetsItsCallback() {
        ViewInfoStore store = new ViewInfoStore();
        RecyclerView.ViewHolder gone = holder("gone");
        // Only the pre-layout flag: reported as disappeared with neither info.
        store.addToPreLayout(gone);
        RecyclerView.ViewHolder appearedAndGone = holder("appearedAndGone");
        // Pre info plus the pre-layout flag: reported as removed.
        store.addToPreInfo(appearedAndGone, pre);
        store.addToPreLayout(appearedAndGone);
        RecyclerView.ViewHolder appeared = holder("appeared");
        // Pre, changed and post info together: reported as appeared, carrying pre and post.
        store.addToPreInfo(appeared, pre);
        store.addToChangeInfo(appeared, pre);
        store.addToPostInfo(appeared, post);
        RecyclerView.ViewHolder kept = holder("kept");
        // Changed and post info: reported as persistent.
        store.addToChangeInfo(kept, pre);
        store.addToPostInfo(kept, post);
        RecyclerView.ViewHolder preOnly = holder("preOnly");
        // Changed info only: reported as disappeared with the pre info.
        store.addToChangeInfo(preOnly, pre);
        RecyclerView.ViewHolder postOnly = holder("postOnly");
        // Post info only: reported as appeared with no pre info.
        store.addToPostInfo(postOnly, post);
        RecyclerView.ViewHolder appearOnly = holder("appearOnly");
        // Pre info alone leads to no call, so appearOnly is absent from the expected list.
        store.addToPreInfo(appearOnly, pre);
        RecyclerView.ViewHolder back = holder("back");
        store.addToPreLayout(back);
        // Removing the flag again leaves nothing to report for back.
        store.removeFromPreLayout(back);

        store.processViewInfos(this);
        assertEquals("[appeared appeared pre post, appearedAndGone removed, gone disappeared - -, "
                + "kept persistent pre post, postOnly appeared - post, preOnly disappeared pre -]", calls.toString());
        calls.clear();
        store.processViewInfos(this);
        // Nothing is reported twice, because processing clears the records.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void changedInfoIsTakenOnceAndHoldersByIdAreForgotten() {
        ViewInfoStore store = new ViewInfoStore();
        RecyclerView.ViewHolder changed = holder("changed");
        store.addToChangeInfo(changed, pre);
        store.addToPostInfo(changed, post);
        assertTrue(store.isChangedHolder(changed));
        // The changed info is returned once, and the holder then no longer counts as changed.
        assertSame(pre, store.popChangedInfo(changed));
        assertFalse(store.isChangedHolder(changed));
        assertNull(store.popChangedInfo(changed));
        // An unknown holder gives null, not an exception.
        assertNull(store.popChangedInfo(holder("unknown")));
        // The post-layout record stays after the pre-layout info is taken.
        store.processViewInfos(this);
        assertEquals("[changed appeared pre post]", calls.toString());

        store.putHolderByItemId(7, changed);
        store.addToPreLayout(changed);
        assertSame(changed, store.getHolderByItemId(7));
        // Removing the holder forgets its item id and its pre-layout flag, so the next processing
        // reports nothing.
        store.removeViewHolder(changed);
        assertNull(store.getHolderByItemId(7));
        calls.clear();
        store.processViewInfos(this);
        assertTrue(calls.isEmpty());
    }

    private static RecyclerView.ViewHolder holder(String name) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setTag(name);
        // An empty anonymous subclass, since ViewHolder is abstract; the view's tag carries the
        // name.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    private String name(RecyclerView.ViewHolder holder, String what, RecyclerView.ItemAnimator.ItemHolderInfo first,
            RecyclerView.ItemAnimator.ItemHolderInfo second) {
        // The tag, then the kind of call, then pre or a dash, then post or a dash.
        return holder.itemView.getTag() + " " + what + " " + (first == pre ? "pre" : "-") + " "
                + (second == post ? "post" : "-");
    }

    @Override
    public void processDisappeared(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo info,
            RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        calls.add(name(viewHolder, "disappeared", info, postInfo));
    }

    @Override
    public void processAppeared(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
            RecyclerView.ItemAnimator.ItemHolderInfo info) {
        calls.add(name(viewHolder, "appeared", preInfo, info));
    }

    @Override
    public void processPersistent(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
            RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        calls.add(name(viewHolder, "persistent", preInfo, postInfo));
    }

    @Override
    public void processRemoved(RecyclerView.ViewHolder viewHolder) {
        calls.add(viewHolder.itemView.getTag() + " removed");
    }
}
