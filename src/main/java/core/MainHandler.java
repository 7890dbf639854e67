package core;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Main-thread handler for "row changed" messages sent from background loads: what is the row
 * position and obj the adapter whose row (or, for a pager, whose pages) is redrawn.
 */
public class MainHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.obj instanceof RecyclerView.Adapter) {
            RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) msg.obj;
            if (msg.what >= 0 && msg.what < adapter.getItemCount())
                adapter.notifyItemChanged(msg.what);
            return true;
        }
        if (msg.obj instanceof PagerAdapter) {
            ((PagerAdapter) msg.obj).notifyDataSetChanged();
            return true;
        }
        return false;
    });
}
