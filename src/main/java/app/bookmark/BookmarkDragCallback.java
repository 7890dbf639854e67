/*
 * Lets a RecyclerView of bookmark entries be reordered by drag and writes the new order to the
 * store once a drag ends. ItemTouchHelper calls onMove for each step, which rearranges the
 * adapter's own list and notifies it. When the drag returns to idle, onSelectedChanged copies the
 * list and saves each changed index on a single-worker executor that is built on first use.
 * Dragging works only in selection mode and is not started by long press. Rows that are
 * placeholders or have kind 0 neither move nor accept a drop.
 */
package app.bookmark;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BookmarkDragCallback extends ItemTouchHelper.SimpleCallback {
    private ItemAdapter bookmarks;
    private BookmarkDatabase store;
    /**
     * Created in updatePositions on first use; one worker with an unbounded queue, so position
     * writes from successive drags run in submission order.
     */
    private ThreadPoolExecutor executor;

    public BookmarkDragCallback(boolean isDragEnable, ItemAdapter bookmarks, BookmarkDatabase store) {
        // Vertical drag is always allowed and horizontal drag only when the flag is set; the
        // second argument turns swiping off.
        this(ItemTouchHelper.UP | ItemTouchHelper.DOWN | (isDragEnable ? ItemTouchHelper.END | ItemTouchHelper.START : 0), 0);
        this.bookmarks = bookmarks;
        this.store = store;
    }

    private BookmarkDragCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    private void updatePositions() {
        // With zero core threads the worker exits after 3 idle seconds, and a new one is started
        // for the next task.
        if (executor == null) executor = new ThreadPoolExecutor(0, 1,
                3L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The copy is taken on the calling thread, so the loop sees the order as it was when the
        // drag ended. Only mismatched rows are written: orders [0,1,2,3] with row 3 dragged to 1
        // become [0,3,1,2], so indices 1 to 3 are saved and index 0 is skipped.
        final ArrayList<SiteItem> snapshot = new ArrayList<>(bookmarks.getItems());
        executor.execute(() -> {
            try {
                for (int i = 0; i < snapshot.size(); i++) {
                    SiteItem item = snapshot.get(i);
                    if (item.getOrder() != i) {
                        store.setPlace(item.getKind(), i);
                        item.setOrder(i);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Idle means the row was released, so the order is saved once per drag rather than on
        // every onMove step.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) updatePositions();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // NOP
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 outside selection mode disables drag for every row.
        return bookmarks.isSelectionMode() ? super.getMovementFlags(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    public void setDragEnabled(boolean enabled) {
        setDefaultDragDirs(ItemTouchHelper.UP | ItemTouchHelper.DOWN | (enabled ? ItemTouchHelper.END | ItemTouchHelper.START : 0));
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Skipping super.onChildDraw keeps placeholder and kind-0 rows from following the finger.
        // The bounds check skips positions that are stale after removals.
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && position < bookmarks.getItemCount()) {
            SiteItem item = bookmarks.getItem(position);
            if (!(item.isPlaceholder() || item.getKind() == 0))
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        final int toPosition = target.getAdapterPosition();
        SiteItem targetItem = bookmarks.getItem(toPosition);
        if(targetItem.isPlaceholder() || targetItem.getKind() == 0) return false;

        ArrayList<SiteItem> items = bookmarks.getItems();
        final int fromPosition = viewHolder.getAdapterPosition();
        if (bookmarks.isCompact()) {
            // Adjacent swaps shift every row between the two positions by one. Moving from 1 to 3
            // swaps (1,2) and then (2,3), so the dragged item lands at 3 and the old rows 2 and 3
            // move to 1 and 2; a single notifyItemMoved matches that shift.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i += 1) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i -= 1) {
                    Collections.swap(items, i, i - 1);
                }
            }
        } else {
            // Only the two rows trade places. notifyItemMoved(from, to) makes the adapter shift
            // the rows in between, leaving the displaced target one step short of `to`, so it is
            // moved back to `from`. For example, 2 to 5 then moves view 4 to 2. For adjacent rows
            // shifted equals from, and one notification is enough.
            Collections.swap(items, fromPosition, toPosition);
            bookmarks.notifyItemMoved(fromPosition, toPosition);
            int shifted = fromPosition < toPosition ? toPosition - 1 : toPosition + 1;
            if (shifted != fromPosition) bookmarks.notifyItemMoved(shifted, fromPosition);
            return true;
        }

        bookmarks.notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
