/*
 * Reserves and paints a divider below rows. hasDivider decides per adapter position,
 * getItemOffsets adds the divider height under those rows, and onDraw paints the drawable in that
 * gap.
 */
package settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.list.SettingItem;
import app.list.SettingsAdapter;

/**
 * Draws the system list divider under each settings row, except under the last row and above a
 * header row.
 */
public class SettingsDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final SettingsAdapter adapter;

    public SettingsDecoration(Context context, SettingsAdapter adapter) {
        this.adapter = adapter;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The theme may define no divider; then no space is reserved and nothing is drawn.
        divider = a.getDrawable(0);
        a.recycle();
    }

    private boolean hasDivider(int position) {
        int next = position + 1;
        // Example with header, row, row, header, row: positions 0 and 1 get a divider, 2 does not
        // because the next item is a header, and 4 does not because it is last. -1, for a view
        // without an adapter position, gets none.
        return position >= 0 && next < adapter.getItemCount()
                && adapter.getItem(next).getType() != SettingItem.TYPE_HEADER;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, 0, divider != null && hasDivider(position) ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        int left = parent.getPaddingLeft();
        // The divider spans the list's width inside its padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent.getChildAdapterPosition(child))) continue;
            int top = child.getBottom();
            // At least 1 pixel tall, since a drawable without an intrinsic size reports no
            // positive height.
            divider.setBounds(left, top, right, top + Math.max(1, divider.getIntrinsicHeight()));
            divider.draw(c);
        }
    }
}
