/*
 * Shows a dialog in which the user walks a folder tree laid out as a three-column grid and picks a
 * path. The current path lives in the adapter as its filter text, and showFolder fills the adapter
 * with a back entry, the visible child folders of that path and a final confirming item. Tapping a
 * folder clears the grid, moves the path down one level, or up one level for the back entry, and
 * refills it. Tapping the confirming item hands the current path to pathCallback.
 */
package app.bookmark;

import app.tabs.ui.SpaceItemDecoration;

import app.ui.Settings;

import app.ui2.DialogItemView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import androidx.appcompat.view.ContextThemeWrapper;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import touch.RecyclerTouchListener;

class BookmarkFolderView extends DialogItemView implements RecyclerTouchListener.ItemClickListener {
    private RecyclerView folderList;
    private final Context context;
    private final FilteredItemAdapter adapter;
    /**
     * Flat list of every folder; each item's folder field names its parent path, which showFolder
     * filters on.
     */
    private List<SiteItem> folders;
    /**
     * Folders whose titles match header items here are left out; null hides nothing.
     */
    private final List<SiteItem> hiddenFolders;
    private ValueCallback<String> pathCallback;

    BookmarkFolderView(Context context, List<SiteItem> folders, List<SiteItem> hiddenFolders) {
        super(context, null);
        this.context = context;
        this.folders = folders;
        this.hiddenFolders = hiddenFolders;
        this.adapter = new FilteredItemAdapter(context);
    }

    private void showFolder(String parentFolder) {
        if (!parentFolder.isEmpty()) {
            // Example: "A/B" gives a last slash at index 1, so the back entry points to "A"; "A"
            // has no slash, so its back entry points to the root.
            int lastSlash = parentFolder.lastIndexOf("/");
            String parentOfParent = lastSlash > -1 ? parentFolder.substring(0, lastSlash) : "";
            if (parentFolder.length() > 0) {
                // entry with id 0 leads back to the parent folder
                SiteItem parentItem = new SiteItem();
                parentItem.setKind(0);
                parentItem.setTitle("");
                parentItem.setFolder(parentOfParent);
                adapter.addItem(parentItem);
            }
        }
        // Child folders are listed only at the root or while the adapter shows everything;
        // otherwise just the back entry and the final item appear.
        if (adapter.isShowAll() || getCurrentPath().isEmpty()) {
            for (SiteItem f : folders) {
                if (f.getFolder().equals(parentFolder) && (hiddenFolders == null || isFolderVisible(f.getTitle()))) {
                    adapter.addItem(f);
                }
            }
        }
        adapter.addPlaceholder(true);
        // One insert notification covers everything added since the grid was last cleared.
        adapter.notifyItemRangeInserted(0, adapter.getItemCount());
    }

    private boolean isFolderVisible(String title) {
        for (SiteItem hidden : hiddenFolders) {
            // Only header entries hide a folder, and matching is by title alone, so a hidden title
            // hides that name at every level.
            if (hidden.isHeader() && title.equals(hidden.getTitle())) {
                return false;
            }
        }
        return true;
    }

    private String buildPathLabel(String path) {
        // Example: "A/B" is shown as "/A/B" and the root as "/".
        return String.format("/%s", path);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void show() {
        this.setMessageRes(R.string.dialog_select_bookmark_folder);
        folderList = new RecyclerView(new ContextThemeWrapper(context, R.style.THEME_DARK_SCROLLBAR));
        folderList.setMinimumHeight(Settings.dpToPx(100.0F));
        folderList.setLayoutManager(new GridLayoutManager(context, 3));
        folderList.addItemDecoration(new SpaceItemDecoration(Settings.dpToPx(3.0F)));
        folderList.setOnTouchListener(new RecyclerTouchListener(folderList, this));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Settings.dpToPx(10.0F);
        folderList.setLayoutParams(layoutParams);
        this.setCustomView(folderList);
        // Ellipsizing at the start keeps the end of a long path visible in the title.
        this.setEllipsize(TextUtils.TruncateAt.START);

        String initialPath = getCurrentPath();
        showFolder(initialPath);
        this.setTitle(buildPathLabel(initialPath));
        super.show();
        this.getTitleView().setTextColor(MainActivity.sessionStore.getThemeData(R.attr.AccentColor));
        // The adapter, already filled by showFolder, is attached only after the dialog is shown.
        folderList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        SiteItem folder = adapter.getItem(position);
        if (folder.isPlaceholder()) {
            // The final item confirms the choice and reports the current path; nothing else
            // changes.
            if (pathCallback != null) pathCallback.onReceiveValue(getCurrentPath());
            return;
        }
        // Freezing the current height keeps the dialog from collapsing while the grid is emptied
        // and refilled.
        folderList.setMinimumHeight(folderList.getHeight());
        String previousFolder = folder.getFolder();
        // The count is taken before clearing so the removal notification covers every old item.
        int itemCount = adapter.getItemCount();
        adapter.clearItems();
        adapter.notifyItemRangeRemoved(0, itemCount);
        String newPath;
        // A folder at the root is entered by its title, and a back entry (kind 0) leads to its
        // stored parent path; the root's back entry has title "", which yields the root. Example:
        // a folder "C" inside "A" leads to "A/C".
        if (previousFolder.isEmpty()) {
            newPath = folder.getTitle();
        } else if (folder.getKind() == 0) {
            newPath = folder.getFolder();
        } else {
            newPath = folder.getFolder() + "/" + folder.getTitle();
        }
        setCurrentPath(newPath);
        showFolder(newPath);
        setTitle(buildPathLabel(newPath));
    }

    public FilteredItemAdapter getAdapter() {
        return adapter;
    }

    public String getCurrentPath() {
        return adapter.getFilterText();
    }

    public void setCurrentPath(String path) {
        adapter.setFilterText(path);
    }

    public void setFolders(List<SiteItem> folders) {
        this.folders = folders;
    }

    public void refreshIf(boolean condition) {
        // When the condition holds, show-all is turned off, so later refills list child folders
        // only at the root.
        if (condition) adapter.disableShowAll();
    }

    public void setPathCallback(ValueCallback<String> callback) {
        this.pathCallback = callback;
    }
}
