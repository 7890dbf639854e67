/*
 * Holds one popup menu entry: fixed group, id, order and title, plus mutable icons and checked and
 * pressed state. Its flags mirror which icons are present and act as the RecyclerView view type,
 * so setIcon and setEndIcon keep bit 1 and bit 2 in step with the drawables.
 */
package app.popupmenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Instances are made only by MenuAdapter's add methods through the package-private constructor.
 */
public class MenuItem2 {

    private final int groupId;
    private final int itemId;
    private final int order;
    private final String title;
    private Drawable endIcon;
    // bit 1: has icon, bit 2: has end icon; used as the view type
    private int flags = 0;
    private Drawable icon;
    /**
     * checked and pressed are not part of flags, so they never change the view type.
     */
    private boolean checked;
    private boolean pressed;

    /**
     * With both icons given, flags becomes 1 then 1|2 = 3.
     */
    MenuItem2(int groupId, int itemId, int order, Drawable icon, String title, Drawable endIcon) {
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.icon = icon;
        this.title = title;
        this.endIcon = endIcon;
        if (icon != null)
            flags = 1;
        if (endIcon != null)
            flags |= 2;
    }

    public int getGroupId() {
        return groupId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getItemId() {
        return itemId;
    }

    public Drawable getEndIcon() {
        return endIcon;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Wraps the bitmap with the activity's resources so it gets their display density.
     */
    public void setIcon(Activity activity, Bitmap bitmap) {
        setIcon(new BitmapDrawable(activity.getResources(), bitmap));
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (icon != null) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
        if (endIcon != null) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Only ORs in bits. Only setIcon and setEndIcon clear a bit, when given null.
     */
    public void addFlags(int flags) {
        this.flags |= flags;
    }
}
