/*
 * Builds one input dialog that adds a bookmark, creates a header (folder) entry, or edits or moves
 * already selected entries, writing the outcome to a BookmarkDatabase and an optional ItemAdapter.
 * Callers set the store, adapter, mode flags and source (a tab or a selection) before show(),
 * which builds the title, URL, folder-label and favicon views and installs the save handler. On
 * save, input is validated and the target folder is taken from the folder picker if it was opened;
 * then the add, header or edit path runs, and edits run on a background executor that posts
 * adapter changes to the main handler. An icon picked from a file or URL waits in pendingItem and
 * is cached and applied only on save. Outcomes reach the ResultListener as a SiteItem whose kind
 * carries the result.
 */
package app.bookmark;

import app.browser.compat.ImagePage;

import app.popupmenu.MenuAdapter;

import app.shared.BitmapUtils;
import app.shared.BitmapCacheProvider;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.InputItemView;
import app.ui2.LoadingOverlayHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import download.DownloadFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

public class EditBookmarkDialog extends InputItemView {
    private final Context context;

    /**
     * addMode adds a new bookmark and downloadMode creates a header entry from the title; when
     * neither is set, save edits selectedItems.
     */
    private boolean addMode;
    private boolean downloadMode;
    /**
     * Set to false during an edit save, so that dismiss() keeps the listener until the background
     * result is delivered.
     */
    private boolean clearListenerOnDismiss = true;
    private boolean showUrlField = true;
    private boolean showTitleField = true;
    private boolean showLabel = true;
    private boolean readOnly = false;

    private List<SiteItem> selectedItems;
    private ItemAdapter bookmarks;
    private BookmarkDatabase store;
    private BrowserWebView tab;
    private ResultListener resultListener;
    /**
     * Null until the folder label is clicked; after that, its current path overrides the starting
     * folder on save.
     */
    private BookmarkFolderView folderDialog;
    /**
     * Holds an icon chosen in this dialog: url is the normalized cache key and bitmap the image.
     * kind is set to the edited item's adapter index, but only when an adapter exists.
     */
    private SiteItem pendingItem;

    public EditBookmarkDialog(Context context) {
        super(context);
        this.context = context;
    }

    // Returns the item's kind, -3 without an adapter, -2 when the item is not in the current folder
    private int insertItem(ItemAdapter ia, SiteItem item) {
        if (ia == null) return -3;
        String currentFolder = store.getCurrentFolder();
        boolean isMatchFolder = item.getFolder().equals(currentFolder);
        if (!isMatchFolder) return -2;
        // Home stores and filtered adapters insert just before the last row. With 5 rows the item
        // goes to index 4 and the old row 4 moves to 5.
        if (store instanceof HomeDb || ia instanceof FilteredItemAdapter) {
            int insertIdx = ia.getItemCount() - 1;
            ia.insertItem(insertIdx, item);
            ia.notifyItemInserted(insertIdx);
        } else {
            // In a non-root folder the first row is skipped, so "top" is index 1 there and 0 at
            // the root.
            int placeHolderOffset = currentFolder.isEmpty() ? 0 : 1;
            switch (store.getPlacingMode()) {
                case 0 -> { // top
                    ia.insertItem(placeHolderOffset, item);
                    ia.notifyItemInserted(placeHolderOffset);
                }
                case 1 -> { // Bottom
                    ia.addItem(item);
                    ia.notifyItemInserted(ia.getItemCount() - 1);
                }
                case 2 -> { // after the last folder
                    // Scans from the end for the last header and inserts right after it. For rows
                    // [bookmark, header, header, bookmark] the item goes to 3; with no header it
                    // falls back to the top position. Any other placing mode inserts nothing but
                    // still returns the kind.
                    for (int i = ia.getItemCount() - 1; i >= 0; i--) {
                        SiteItem curr = ia.getItem(i);
                        if (curr.isHeader()) {
                            int add = i + 1;
                            ia.insertItem(add, item);
                            ia.notifyItemInserted(add);
                            return item.getKind();
                        }
                    }
                    ia.insertItem(placeHolderOffset, item);
                    ia.notifyItemInserted(placeHolderOffset);
                }
            }
        }
        return item.getKind();
    }

    private void removeFromBookmarks(SiteItem item) {
        // Only the visible folder's list is touched; the scan runs from the end and removes just
        // the last row whose URL matches.
        if (bookmarks == null || !item.getFolder().equals(store.getCurrentFolder())) return;

        for (int i = bookmarks.getItemCount() - 1; i >= 0; i--) {
            if (item.getUrl().equals(bookmarks.getItem(i).getUrl())) {
                bookmarks.removeItem(i);
                bookmarks.notifyItemRemoved(i);
                return;
            }
        }
    }

    private void loadImageFromUri(Uri uri, SiteItem item, ImageView iv) {
        // The overlay is dismissed on every outcome: a decoded image, a null bitmap, or an
        // IOException.
        LoadingOverlayHolder progress = new LoadingOverlayHolder(context);
        progress.show();
        RequestHeaderCache.executor.execute(() -> {
            DownloadFile downloadFile = new DownloadFile(context, "content:");
            downloadFile.setUri(uri);
            try (InputStream is = downloadFile.openInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                if (bitmap != null) {
                    String key = UrlUtils.normalizeUrl(item.getUrl(), false);
                    // Icons from files are scaled to 72x72, while icons fetched from a URL keep
                    // their decoded size.
                    Bitmap scaled = BitmapUtils.scale(bitmap, 72, 72);
                    // Written on the executor thread and read by the save handler; a later pick
                    // replaces it.
                    pendingItem = new SiteItem();
                    pendingItem.setUrl(key);
                    pendingItem.setBitmap(scaled);
                    if (bookmarks != null) {
                        pendingItem.setKind(bookmarks.indexOfItem(item));
                    }
                    MainActivity.mainHandler.post(() -> {
                        progress.dismiss();
                        if (pendingItem != null) iv.setImageBitmap(pendingItem.getBitmap());
                    });
                } else MainActivity.mainHandler.post(progress::dismiss);
            } catch (IOException ignored) {
                MainActivity.mainHandler.post(progress::dismiss);
            }
        });
    }

    private String getFolderName() { //폴더 이름 리턴
        return folderDialog != null ? folderDialog.getCurrentPath() : store.getCurrentFolder();
    }

    private int updateItem(SiteItem item, String title, String url) {
        if (item.isHeader()) {
            // Quotes, percent signs and slashes are stripped from folder titles. The rename
            // happens only when no sibling in the same parent has that title; otherwise -1 is
            // returned, and the save handler counts it as a failure.
            String sanitizedTitle = title.replaceAll("['%/]", "");
            if (store.countFolderTitle(item.getFolder(), sanitizedTitle) == 0) {
                store.renameBookmark(item.getKind(), item.getTitle(), sanitizedTitle);
                item.setTitle(sanitizedTitle);
                return 0;
            } else return -1;
        } else {
            // Plain bookmarks always succeed here: the item is changed in place, reset, and
            // written back to the store.
            item.setUrl(url);
            item.setTitle(title);
            item.reset();
            store.updateBookmark(item);
            return 0;
        }
    }

    private boolean moveToStore(SiteItem item) {
        // Requires folderDialog to be set, because the destination is its current path.
        String path = folderDialog.getCurrentPath();
        if (item.isHeader()) {
            return store.moveFolder(item.getFolder(), item.getTitle(), path);
        } else {
            // A bookmark is moved only when the destination has no entry with the same URL; folder
            // moves report their own success.
            if (store.countByUrlInFolder(path, item.getUrl()) == 0) {
                store.moveBookmark(item.getKind(), item.getOrder(), path);
                return true;
            }
        }
        return false;
    }

    private void pickImage(SiteItem item, ImageView iv) {
        // On a picked URI this dialog is hidden while ImagePage handles the image. It becomes
        // visible again when ImagePage calls back, and the URI it returns is then decoded.
        toggleKeyboard(false);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        MainActivity.getInstance().activityResultLauncher.launch(intent, r -> {
            if (r.getResultCode() == Activity.RESULT_OK) {
                Intent result = r.getData();
                if (result != null) {
                    Uri uri = result.getData();
                    if (uri != null) {
                        setVisibility(View.GONE);
                        Intent data = new Intent();
                        data.putExtra("way", 4);
                        data.putExtra("uri", uri.toString());
                        ScreenHost imagePage = new ImagePage(MainActivity.getInstance());
                        imagePage.setResultIntent(data);
                        imagePage.attachView();
                        imagePage.setResultCallback(ar -> {
                            setVisibility(View.VISIBLE);
                            Intent resultData = ar.getData();
                            if (resultData != null) loadImageFromUri(resultData.getData(), item, iv);
                        });
                    }
                }
            }
        });
    }

    private void fetchImageFromUrl(SiteItem item, ImageView iv) {
        final InputItemView dialog = new InputItemView(context);
        final EditText input = dialog.createInputField(Gravity.NO_GRAVITY, 32767);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.hint_url);
        input.requestFocus();

        dialog.addExtraView(input);
        dialog.setClickListeners(v -> {
            String url = input.getText().toString().trim();

            try {
                // Only the syntax is checked, through the URL constructor; a malformed address
                // shows a message and leaves the dialog open.
                new URL(url);
            } catch (MalformedURLException e) {
                MainActivity.sessionStore.showMessage(android.R.string.httpErrorBadUrl);
                return;
            }

            final LoadingOverlayHolder progress = new LoadingOverlayHolder(context);
            progress.show();

            RequestHeaderCache.executor.execute(() -> {
                String key = UrlUtils.normalizeUrl(item.getUrl(), false);
                // The request reuses headers cached for that URL, and only responses with a status
                // below 300 are decoded.
                Map<String, String> headers = RequestHeaderCache.getHeaders(url);

                WebResourceResponse response = ConnectionHeaders.fetch(url, headers, false);

                if (response != null && response.getStatusCode() < 300) {
                    try (InputStream is = response.getData();
                         BufferedInputStream bis = new BufferedInputStream(is)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        if (bitmap != null) {
                            pendingItem = new SiteItem();
                            pendingItem.setUrl(key);
                            pendingItem.setBitmap(bitmap);
                            if (bookmarks != null) {
                                pendingItem.setKind(bookmarks.indexOfItem(item));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // The overlay and the URL dialog both close even when the fetch or decode fails.
                // The image view then shows whatever pendingItem already held, which may be an
                // earlier pick.
                MainActivity.mainHandler.post(() -> {
                    progress.dismiss();
                    dialog.dismiss();
                    if (pendingItem != null) iv.setImageBitmap(pendingItem.getBitmap());
                });
            });
        }, v -> dialog.dismiss());
        dialog.setHideTitle(true);
        dialog.show();
    }

    private ViewGroup createFaviconView(SiteItem item) {
        // A 40dp icon with 4dp padding in a horizontal row; show() later appends the title field
        // to this same row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Settings.dpToPx(40), Settings.dpToPx(40));
        params.gravity = Gravity.BOTTOM;

        int padding = Settings.dpToPx(4);
        ImageView iv = new ImageView(context);
        iv.setPadding(padding, padding, padding, padding);
        iv.setBackgroundResource(R.drawable.listview_item_icon);
        iv.setImageBitmap(item.getBitmap());

        LinearLayout layout = new LinearLayout(context);
        layout.addView(iv, params);

        iv.setOnClickListener(v -> {
            // Special items open no menu. Menu id -1 deletes, 0 fetches an icon from a URL, and 1
            // picks an image file.
            if (item.isSpecial()) return;
            MenuAdapter adapter = new MenuAdapter(context);
            adapter.addItem(-1, 9, R.string.delete);
            adapter.addItem(0, 0, R.string.get_site_favicon);
            adapter.addItem(1, 1, R.string.changeIcon);
            adapter.setOnItemClickListener((i, it) -> {
                i.dismiss();
                if (it.getItemId() == 0) fetchImageFromUrl(item, iv);
                else if (it.getItemId() == 1) pickImage(item, iv);
                else if(it.getItemId() == -1) deleteItem(item);
            });
            adapter.showAt(v, Gravity.END);
        });

        return layout;
    }

    private void deleteItem(SiteItem item) {
        // On confirm both dialogs close and the cached icon under the item's normalized URL is
        // removed off the main thread. The item is then reset and reloads its favicon through the
        // adapter.
        DialogItemView delete = new DialogItemView(context, R.string.delete_msg);
        delete.setClickListeners(v -> {
            delete.dismiss();
            dismiss();
            RequestHeaderCache.executor.execute(() -> {
                String key = UrlUtils.normalizeUrl(item.getUrl(), false);
                BitmapCacheProvider.getCache().remove(key);
                MainActivity.mainHandler.post(() -> {
                    if(bookmarks != null) {
                        item.reset();
                        item.loadFavicon(bookmarks.indexOfItem(item), bookmarks);
                    }
                });
            });
        }, v -> delete.dismiss());
        delete.show();
    }

    private String applyFavicon(SiteItem item, String url, Bitmap bitmap) {
        // Attaches the tab's bitmap only when both URLs normalize to the same key and returns that
        // key for caching. Returns null when either URL is missing or the keys differ.
        if (item.getUrl() != null && url != null) {
            String old = UrlUtils.normalizeUrl(item.getUrl(), false);
            if (old != null && old.equals(UrlUtils.normalizeUrl(url, false))) {
                item.setBitmap(bitmap);
                return old;
            }
        }
        return null;
    }

    private void showPath(TextView tv, String path) {
        // The root folder is the empty path.
        if (path.isEmpty()) tv.setText(R.string.homeDir);
        else tv.setText(String.format("/%s", path));
    }

    @Override
    public void show() {
        setHideTitle(true);

        // The favicon row appears for a single selected entry that is not a header. When the
        // selection is not exactly one item, it appears for a tab that has a favicon.
        ViewGroup fav = null;
        if (selectedItems != null && selectedItems.size() == 1) {
            SiteItem first = selectedItems.get(0);
            if (!first.isHeader()) fav = createFaviconView(first);
        } else if (tab != null && tab.hasFavicon()) {
            SiteItem first = new SiteItem();
            first.setUrl(tab.getUrl());
            first.setBitmap(tab.getFavicon());
            fav = createFaviconView(first);
        }

        //이름
        EditText etName = createInputField(Gravity.NO_GRAVITY, 1024);
        // The field is created even when hidden, so the save handler can read it in every case.
        // With a favicon row, the field shares that row with a 3dp start margin.
        if (showTitleField) {
            etName.setHint(downloadMode ? R.string.fileName : R.string.bookmarkTitle);
            if (fav == null) addExtraView(etName);
            else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) etName.getLayoutParams();
                lp.setMarginStart(Settings.dpToPx(3));
                fav.addView(etName);
                addExtraView(fav);
            }
        }

        //인터넷 주소
        EditText etUrl = createInputField(Gravity.CENTER_VERTICAL, 32767);
        // When hidden, etUrl never gets a parent, and the save handler uses that to skip URL
        // validation.
        if (showUrlField) {
            etUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
            etUrl.setHint(R.string.hint_url);
            addExtraView(etUrl);
        }

        // A tab supplies the text first. Otherwise a single selected item supplies the text and
        // the starting folder; in all other cases the store's current folder is the start.
        String folderPath = store.getCurrentFolder();
        if (tab != null) {
            etName.setText(tab.getTitle());
            etUrl.setText(tab.getUrl());
        } else if (selectedItems != null && selectedItems.size() == 1) {
            SiteItem first = selectedItems.get(0);
            etName.setText(first.getTitle());
            etUrl.setText(first.getUrl());
            folderPath = first.getFolder();
        }

        setupEnterAction(etUrl);
        TextView tvPath = new TextView(context);
        // In read-only mode the folder label is dimmed and its clicks are ignored.
        if (showLabel)  {
            View labelWrapper = wrapWithIcon(tvPath, showTitleField ? 16 : 0, 0);
            if (readOnly) labelWrapper.setAlpha(0.4f);
            addExtraView(labelWrapper);
        }
        showPath(tvPath, folderPath);

        String finalFolderPath = folderPath;
        tvPath.setOnClickListener(v -> {
            if (readOnly) return;
            // The picker only changes folderDialog's path; nothing is moved until save.
            folderDialog = new BookmarkFolderView(context,
                    store.getFeaturedBookmarks(),
                    selectedItems
            );
            folderDialog.setCurrentPath(finalFolderPath);
            // Creates a new folder. The store's current folder is switched to the chosen path, and
            // a nested downloadMode dialog saves a title-only header into the picker's adapter.
            // The starting folder is restored on success and again on dismiss.
            folderDialog.setPathCallback(fullPath -> {
                store.setCurrentFolder(fullPath);
                EditBookmarkDialog bookmarkDialog = new EditBookmarkDialog(context);
                bookmarkDialog.setMessageRes(R.string.save);
                bookmarkDialog.setDownloadMode(true);
                bookmarkDialog.setShowUrl(false);
                bookmarkDialog.setShowLabel(false);
                bookmarkDialog.setStore(store);
                bookmarkDialog.setBookmarks(folderDialog.getAdapter());
                bookmarkDialog.setResultListener(item -> {
                    int result = item.getKind();
                    if (result > -1) {
                        // Restoring the folder first means insertItem adds the new header to this
                        // list only if it was created in the starting folder; otherwise it returns
                        // -2 and the list is unchanged.
                        store.setCurrentFolder(finalFolderPath);
                        insertItem(bookmarks, item);
                        folderDialog.setFolders(store.getFeaturedBookmarks());
                    } else if (result == -1) {
                        MainActivity.sessionStore.showMessage(R.string.bookmarkTitleExists);
                    }
                });
                bookmarkDialog.setOnDismissListener(() -> store.setCurrentFolder(finalFolderPath));
                bookmarkDialog.show();
            });
            // Cancelling resets the picker's path, while confirming only shows the chosen path in
            // the label.
            folderDialog.setOutsideDismissListener(() -> folderDialog.setCurrentPath(finalFolderPath));
            folderDialog.setClickListeners(v2 -> {
                folderDialog.dismiss();
                showPath(tvPath, folderDialog.getCurrentPath());
            }, v2 -> folderDialog.dismissOutside());
            folderDialog.refreshIf(store instanceof HomeDb);
            folderDialog.show();
        });

        setSecondClickListener(v -> {
            String title = etName.getText().toString();
            String url = etUrl.getText().toString();

            // An empty title or URL is rejected only when its field is shown, and the dialog stays
            // open.
            if (title.isEmpty() && showTitleField) {
                etName.requestFocus();
                MainActivity.sessionStore.showMessage(R.string.incorrectName);
                return;
            }

            if (url.isEmpty() && showUrlField) {
                etUrl.requestFocus();
                MainActivity.sessionStore.showMessage(R.string.incorrectUrl);
                return;
            }

            // The URL format is checked only when the URL field was added to the dialog.
            if (!UrlUtils.isValidUrl(url) && etUrl.getParent() != null) {
                MainActivity.sessionStore.showMessage(R.string.invalidBookmarkAddress);
                return;
            }

            // Uses the path from the folder dialog if it was opened, else the starting folder
            // shown in the label.
            String sPath = folderDialog != null ? folderDialog.getCurrentPath() : finalFolderPath;

            if (addMode) {
                SiteItem item = new SiteItem();
                item.setUrl(url);
                item.setTitle(title);
                item.setFolder(sPath);
                // An import failure (kind -1) keeps the dialog open. A -2 or -3 from insertItem
                // still closes it, because the bookmark was stored.
                addItem(item, false);
                if (item.getKind() == -1) return;
            } else if(downloadMode) {
                // Uses the same sanitizing as folder renames, and a title left blank after
                // stripping becomes "bin". A -1 from addBookmark is still reported to the listener
                // but keeps the dialog open.
                String folderName = title.replaceAll("['%/]", "");
                if(folderName.trim().isEmpty()) folderName = "bin";
                int result = store.addBookmark(sPath, folderName);
                SiteItem item = new SiteItem();
                item.setKind(result);
                if (result > -1) {
                    item.setTitle(folderName);
                    item.setHeader(true);
                    item.setFolder(sPath);
                    item.setOrder(store.getPlace(result));
                    item.setKind(insertItem(bookmarks, item));
                }
                if(resultListener != null) {
                    resultListener.onResult(item);
                }
                if (result == -1) return;
            } else if (selectedItems != null) {
                // The result arrives after the dismiss() below, so the listener must survive it.
                // The overlay is shown only when more than one item is edited.
                clearListenerOnDismiss = false;
                LoadingOverlayHolder progress = new LoadingOverlayHolder(context);
                if (selectedItems.size() > 1) progress.show();

                RequestHeaderCache.executor.execute(() -> {
                    int result = 0;
                    // Entries already in the target folder get the same new title and URL, but
                    // only when the title field is shown and something changed; the others are
                    // moved. Each failed rename or move lowers result by one: three items with one
                    // title clash and one failed move give -2, and 0 means all succeeded.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        SiteItem item = selectedItems.get(i);
                        boolean match = sPath.equals(item.getFolder());
                        if (match) {
                            if (showTitleField && (!title.equals(item.getTitle()) || !url.equals(item.getUrl()))) {
                                result += updateItem(item, title, url);

                                if (bookmarks != null) MainActivity.mainHandler.post(() -> item.loadFavicon(bookmarks.indexOfItem(item), bookmarks));
                            }
                        } else if (moveToStore(item)) {
                            if(bookmarks != null) MainActivity.mainHandler.post(() -> {
                                bookmarks.removeItem(item);
                                bookmarks.notifyDataSetChanged();
                            });
                        } else {
                            result--;
                        }
                    }
                    SiteItem item = new SiteItem();
                    item.setKind(result);
                    MainActivity.mainHandler.post(() -> {
                        progress.dismiss();
                        if (resultListener != null) resultListener.onResult(item);
                    });
                });
            }

            dismiss();

            // A picked icon is committed only here. It is cached under its normalized URL and, if
            // its stored index is within the adapter, set on that row.
            if (pendingItem != null) {
                BitmapCacheProvider.getCache().put(pendingItem.getUrl(), pendingItem.getBitmap());
                int index = pendingItem.getKind();
                if (bookmarks != null && index > -1 && bookmarks.getItemCount() > index) {
                    bookmarks.getItem(pendingItem.getKind()).setBitmap(pendingItem.getBitmap());
                }
            }
        });
        super.show();
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * On success the item gets the tab's favicon when the URLs match, plus its stored order and a
     * place in the list. kind ends as the store's result, or as -2 or -3 from insertItem when the
     * item was stored but not shown. With removeOnFail, a failed import also removes the list row
     * with that URL. The listener is called in every case.
     */
    public void addItem(SiteItem item, boolean removeOnFail) {
        int result = store.importBookmark(item, removeOnFail);
        item.setKind(result);
        if (result > -1) {
            if(tab != null && tab.hasFavicon()) {
                String key = applyFavicon(item, tab.getUrl(), tab.getFavicon());
                if(key != null) MainActivity.sessionStore.cacheBitmap(key, item.getBitmap(), BitmapCacheProvider.getCache());
            }
            item.setOrder(store.getPlace(result));
            result = insertItem(bookmarks, item);
            if(result < 0) item.setKind(result);
        } else if(removeOnFail) {
            removeFromBookmarks(item);
        }
        if (resultListener != null) resultListener.onResult(item);
    }

    public void setBookmarks(ItemAdapter bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setItems(List<SiteItem> items) {
        this.selectedItems = items;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // By default the listener is dropped so a dismissed dialog reports nothing later; the edit
        // path keeps it for its background result.
        if(clearListenerOnDismiss) {
            resultListener = null;
        }
    }

    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    public void setDownloadMode(boolean downloadMode) {
        this.downloadMode = downloadMode;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setShowTitle(boolean showTitleField) {
        this.showTitleField = showTitleField;
    }

    public void setShowUrl(boolean showUrlField) {
        this.showUrlField = showUrlField;
    }

    public void setStore(BookmarkDatabase store) {
        this.store = store;
    }

    public void setTab(BrowserWebView tab) {
        this.tab = tab;
    }

    /**
     * The outcome is read from item.getKind(), which the save paths set to a non-negative value on
     * success and a negative code otherwise.
     */
    public interface ResultListener {
        void onResult(SiteItem item);
    }
}
