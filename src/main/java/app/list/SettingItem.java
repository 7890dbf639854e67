package app.list;

import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;

/**
 * One row of a settings list: title, optional summary and value text, optional icon (a theme
 * attribute or a drawable id), and an optional switch. A row becomes a switch row once it is
 * given a checked state or a checked listener. The key identifies the row for click handling.
 */
public class SettingItem {
    public static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_OPTION = 2;

    private String title;
    private final String key;
    private String summary, value, packageName, fileName;
    private int iconAttr, iconRes, type = TYPE_ITEM;
    private boolean checked, checkable, enabled = true, selected, subItem;
    private transient Typeface typeface;
    private transient View valueView;
    private transient CompoundButton.OnCheckedChangeListener checkedListener;

    public SettingItem(String title, String key) {
        this.title = title;
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    /** Font rows keep the font file's path as their key. */
    public String getPath() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public View getValueView() {
        return valueView;
    }

    public void setValue(View view) {
        this.valueView = view;
    }

    /** A theme attribute resolved to a drawable when the row is bound. */
    public void setIconAttr(int attr) {
        this.iconAttr = attr;
    }

    public int getIconAttr() {
        return iconAttr;
    }

    /** A drawable resource id. */
    public void setIconRes(int res) {
        this.iconRes = res;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.checkable = true;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public CompoundButton.OnCheckedChangeListener getCheckedListener() {
        return checkedListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
        this.checkable = true;
    }

    /** Sub rows are indented under the row above them. */
    public void setSubItem(boolean subItem) {
        this.subItem = subItem;
    }

    public boolean isSubItem() {
        return subItem;
    }

    /** Shows the switch in the given state, like setChecked. */
    public void setToggleOn(boolean on) {
        setChecked(on);
    }

    /** The switch listener of a row whose own enabled state is independent of the switch. */
    public void setSecondaryListener(CompoundButton.OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener);
    }

    /** Checked state without a switch listener yet; the switch is shown. */
    public void setInitialChecked(boolean checked) {
        setChecked(checked);
    }

    public void setSwitchVisible(boolean visible) {
        this.checkable = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
