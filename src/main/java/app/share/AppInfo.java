package app.share;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An app activity that can receive a share. Saved with Gson as the "recentApp" preference, so the
 * icon is transient. An AppInfo without a label is a placeholder row that ignores taps.
 */
public class AppInfo {
    private String label;
    private String packageName;
    private String className;
    private transient Drawable icon;
    private transient boolean loaded;

    public String getLabel() {
        return label;
    }

    public void setLabel(CharSequence label) {
        this.label = label == null ? null : label.toString();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the activity icon on the calling thread and redraws the row. Marked loaded first, so
     * repeated scroll callbacks do not start it again; a failed lookup leaves no icon.
     */
    public void loadIcon(PackageManager pm, RecyclerView.Adapter<?> adapter, int position) {
        loaded = true;
        if (packageName == null || className == null) return;
        try {
            icon = pm.getActivityIcon(new ComponentName(packageName, className));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        adapter.notifyItemChanged(position);
    }
}
