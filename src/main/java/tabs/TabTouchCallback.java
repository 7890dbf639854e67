package tabs;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.tabs.ui.TabListAdapter;

import net.belvavio.browser.MainActivity;

/**
 * Drag reordering of the tab switcher's list and grid. The drag is started by the switcher
 * (startDrag), and a move changes both the rows and the tab order.
 */
public class TabTouchCallback extends ItemTouchHelper.Callback {

    public interface OnDragStart {
        void onDragStart(View view);
    }

    private final TabListAdapter adapter;
    private OnDragStart onDragStart;

    public TabTouchCallback(TabListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnDragStart(OnDragStart onDragStart) {
        this.onDragStart = onDragStart;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && onDragStart != null && viewHolder != null)
            onDragStart.onDragStart(viewHolder.itemView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0) return false;
        // Rows follow the tab order, so the same two entries are swapped in both lists.
        Collections.swap(adapter.getItems(), from, to);
        List<Integer> order = MainActivity.tabManager.getOrder();
        if (from < order.size() && to < order.size()) Collections.swap(order, from, to);
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
