/*
 * Shows the stored site shortcuts and folders from HomeDb as a list that the user can browse,
 * open, select, reorder, share and delete, with an optional wallpaper picked from image files kept
 * in the app's "bg" folder. One view is kept through a weak static reference: getInstance builds
 * it on MainActivity, and attachTo places it as the first child of a container. Disk, database and
 * Glide work runs on RequestHeaderCache.executor, and results return to the UI thread through post
 * or MainActivity.mainHandler. Edit mode is entered and left through setIconEditMode, which
 * switches the adapter's selection mode, the edit bar, the back callback and the bottom alignment
 * together. Both bgFilename and the "bgName" setting track the wallpaper, and each wallpaper
 * routine reads or writes them.
 */
package net.belvavio.browser.it.etc;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.tabs.ui.TabSnapshot;

import app.ui.Settings;

import app.settings.BrowserDataCleaner;

import app.ui2.DialogItemView;
import app.ui2.LoadingOverlayHolder;

import app.shared.BitmapUtils;
import app.shared.ColorFilterHelper;
import app.shared.GeneralUtils;
import app.shared.RedirectResolver;
import app.shared.PageTools;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.share.ShareMenu;

import androidx.documentfile.provider.DocumentFile;

import android.view.ContextThemeWrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import net.belvavio.browser.BookmarkFragment;
import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.FileItemOptions;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.widget.BackgroundPager;

import ui.binding.NotifyListBinding;

import touch.RecyclerTouchListener;

import app.bookmark.BookmarkDragCallback;
import app.bookmark.EditBookmarkDialog;
import app.bookmark.HomeDb;
import app.bookmark.SiteItem;
import app.bookmark.ThemedItemAdapter;

/**
 * Receives taps and long presses from the RecyclerTouchListener that initView installs on
 * iconList, so onItemClick and onItemLongClick are the entry points for every row interaction.
 */
public class BlankPageView extends FrameLayout implements RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {
    /**
     * Weak, so the view can be collected while it is detached; getInstance then builds a fresh
     * one, and clearInstance drops the reference outright.
     */
    private static WeakReference<BlankPageView> instance;
    /**
     * Besides the rows, the store holds the current folder path, which openFolder, onItemClick and
     * isStoreEmpty read and change.
     */
    private final HomeDb shortcutStore;
    private final MainActivity activity;
    private ImageView menuButton;
    private ImageView moreButton;
    private ImageView deleteButton;
    private View editBar;
    private View dimOverlay;
    private RecyclerView iconList;
    private ImageView backgroundImage;
    /**
     * Name of the file in the "bg" folder that is on screen, or empty when there is none. Worker
     * threads write it, and applyTheme and the pager use it to tell whether a wallpaper is shown.
     */
    private String bgFilename = "";
    private ThemedItemAdapter adapter;
    private ItemTouchHelper dragHelper;
    private ArrayList<Integer> folderHistory;
    /**
     * For each row between the first and last visible positions, asks the item to load its favicon
     * unless it reports it is already loading. A first position of -1 means no rows are laid out
     * yet.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
            if (lm == null) return;
            int first = lm.findFirstVisibleItemPosition();
            if (first == -1) return;
            int last = lm.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                SiteItem item = adapter.getItem(i);
                if (item.isLoading())/* already loaded */ continue;
                item.loadFavicon(i, adapter);
            }
        }
    };
    /**
     * Read from the "bAlign" setting at construction and flipped by toggleAlign; while true,
     * adjustTranslation pushes short lists down to the bottom of the view.
     */
    private boolean bottomAlign = false;
    /**
     * Created enabled and registered only while edit mode is on. Back leaves selection mode, which
     * removes this callback through setIconEditMode; otherwise the callback just removes itself so
     * the next back press goes elsewhere.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (adapter.isSelectionMode()) {
                setIconEditMode(false);
            } else {
                backCallback.remove();
            }
        }
    };

    /**
     * The context must be a MainActivity, or the cast throws. bottomAlign is set after initView,
     * but the size-change listener that uses it fires only on a later layout.
     */
    private BlankPageView(Context ctx) {
        super(ctx);
        shortcutStore = new HomeDb(ctx);
        activity = (MainActivity) ctx;
        initView();
        if (Settings.getInt("bAlign") > 0) {
            bottomAlign = true;
        }
    }

    /**
     * Posted so the scroll range and parent height are read after layout. Offset = parent height −
     * content height − margin, with 64dp in edit mode (room for the edit bar) and 18dp otherwise.
     * At density 1, with parent 1000px and content 600px, the list moves down 382px; content
     * taller than the parent gives a negative offset, which is clamped to 0.
     */
    private void adjustTranslation(){
        iconList.post(() -> {
            int scrollRange = iconList.computeVerticalScrollRange();
            View parent = (View) iconList.getParent();
            float offset = parent.getHeight() - scrollRange - Settings.dpToPx(isEditMode()?64:18);
            iconList.setTranslationY(Math.max(offset, 0));
            iconList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        });
    }

    /**
     * Blocks on Glide's submit().get(), so it must run off the UI thread; each caller reaches it
     * through the executor. It skips the memory and disk caches and decodes center-cropped to the
     * view's current size. On failure only the name is cleared and the old image stays.
     */
    private void loadBackground(File bg){
        try {
            Bitmap bitmap = Glide.with(activity).asBitmap().load(bg).apply(new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(getWidth(), getHeight())
                    .centerCrop())
                    .submit().get();
            showBackground(bitmap);
            bgFilename = bg.getName();
        } catch (ExecutionException | InterruptedException e) {
            bgFilename = "";
        }
    }

    /**
     * Builds a dialog with a pager of the stored wallpapers. The first button opens the image
     * picker, and the title's second click opens an options menu. Pager pages are filled later by
     * a worker. On dismiss, a pending change reloads a wallpaper if files remain, or clears it if
     * the folder is empty.
     */
    private void showBackgroundDialog(){
        File bgFolder = new File(activity.getFilesDir() + "/bg");
        BackgroundPager pager = new BackgroundPager(activity);
        pager.setVisibility(GONE);
        // -1 is MATCH_PARENT, so the pager spans the dialog width at a fixed 270dp height.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, Settings.dpToPx(270)));
        BackgroundPagerAdapter bgAdapter = new BackgroundPagerAdapter(activity);
        pager.setAdapter(bgAdapter);
        int pad = Settings.dpToPx(78);
        // With padding of 78dp on both sides and clipping to padding off, the neighbouring pages
        // peek in at the edges; the page gap is half the padding.
        pager.setClipToPadding(false);
        pager.setPadding(pad, 0, pad, 0);
        pager.setPageMargin(pad/2);
        final DialogItemView dialog = new DialogItemView(activity, R.string.bg_msg);
        dialog.setTitle(activity.getString(R.string.bg_title));
        dialog.setClickListeners(v -> {
            dialog.dismiss();
            pickBackgroundImage();
        }, v -> dialog.dismiss());
        dialog.setOnDismissListener(() -> {
            if(bgAdapter.isBgChanged()){
                if(bgFolder.exists()){
                    File[] bgFiles = bgFolder.listFiles();
                    if(bgFiles != null && bgFiles.length > 0) {
                        RequestHeaderCache.executor.execute(this::loadRandomBackground);
                        return;
                    }
                }
                // File.delete removes a directory only when it is empty, so the wallpaper is
                // cleared only when the folder exists and holds no files.
                if(bgFolder.delete()){
                    bgFilename = "";
                    removeBackground();
                }
            }
        });
        dialog.setSecondClickListener(v -> {
            MenuAdapter popup = new MenuAdapter(activity);
            // Group 0 holds "more" (id 0) and, only when the pager has entries, "clear" (id 1);
            // the click handler dispatches on group first and then on id.
            popup.addMenuItem(0,0, null, activity.getString(R.string.menuMore), null);
            if(bgAdapter.getCount() > 0)
                popup.addMenuItem(1,1, null, activity.getString(R.string.menu_clr_trash), null);
            popup.setOnItemClickListener((menu2, item) -> {
                menu2.dismiss();
                int group = item.getGroupId();
                int index = item.getItemId();
                if(group == 0){
                    if(index == 0){
                        // Reuses the same popup for group 1, with two entries: id 0 stops pinning
                        // a wallpaper and id 1 pins the current one. The check icon reflects
                        // whether a "bgName" value is stored.
                        popup.clear();
                        String currentBg = Settings.getString("bgName");
                        boolean isSelected = !currentBg.isEmpty();
                        popup.setGroupId(1);
                        popup.addItemWithTitle(0, 0, activity.getString(R.string.always_this_bg));
                        popup.addItemWithTitle(1, 1, activity.getString(R.string.btn_apply));
                        popup.showCheckIcon(1, isSelected ? 1 : 0);
                        popup.show(v);
                    }else if(index == 1){
                        Context context = activity;
                        // The quantity string uses the pager count both to pick the plural form
                        // and as its argument, e.g. 3 gives the form for three files.
                        String msg = context.getResources().getQuantityString(R.plurals.confirm_delete_bg, bgAdapter.getCount(), bgAdapter.getCount());
                        DialogItemView deleteDialog = new DialogItemView(context, msg);
                        deleteDialog.setClickListeners(view -> {
                            deleteDialog.dismiss();
                            bgAdapter.clearItems();
                            bgAdapter.notifyDataSetChanged();
                            // Flagging a change makes the dialog's dismiss listener reload or
                            // clear the wallpaper once the folder has been emptied.
                            bgAdapter.setBgChanged(true);
                            RequestHeaderCache.executor.execute(() -> BrowserDataCleaner.deleteRecursively(bgFolder));
                        }, view -> deleteDialog.dismiss());
                        deleteDialog.show();
                    }
                }else if(group == 1 && item.getEndIcon() == null){
                    if(index == 0){
                        // Removing the pin and flagging a change makes the dismiss listener pick a
                        // random wallpaper instead.
                        Settings.removePref("bgName");
                        bgAdapter.setBgChanged(true);
                    }else if(index == 1){
                        Settings.putString("bgName", bgFilename);
                    }
                }
            });
            popup.show(v);
        });
        dialog.setSecondButtonTextRes(R.string.ok);
        dialog.setFirstButtonText(activity.getString(R.string.btn_choose));
        dialog.setCustomView(pager);
        dialog.enableFullWidth();
        dialog.setButtonsHidden(false);
        dialog.show();
        dialog.getTitleView().setLines(2);
        dialog.getTitleView().setEllipsize(TextUtils.TruncateAt.END);
        pager.setOnItemClickListener((adapterView, view, position) -> {
            dialog.dismiss();
            TabSnapshot snap = bgAdapter.getItem(position);
            // Picking the wallpaper already shown does nothing.
            if(bgFilename.equals(snap.getTitle())) return;
            bgAdapter.setBgChanged(false);
            // Runs on the executor because loadBackground blocks. When a pinned name exists, it
            // moves to the new file, so a pinned choice stays pinned; otherwise the pick lasts
            // only until the next random load.
            RequestHeaderCache.executor.execute(() -> {
                String savedBg = Settings.getString("bgName");
                File[] bgs = bgFolder.listFiles();
                if(bgs != null){
                    for(File bg : bgs){
                        if(snap.getTitle().equals(bg.getName())) {
                            loadBackground(bg);
                            if(!savedBg.isEmpty())
                                Settings.putString("bgName", bgFilename);
                            break;
                        }
                    }
                }
            });
        });
        // Lists the folder on a worker, marks the entry whose name equals bgFilename, and jumps
        // the pager to it. With files a, b, c and bgFilename "b", page 1 is shown. With no folder
        // or no files, the pager stays GONE.
        RequestHeaderCache.executor.execute(() -> {
            if(!bgFolder.exists()) return;
            File[] bgFiles = bgFolder.listFiles();
            if(bgFiles == null || bgFiles.length == 0) return;
            ArrayList<TabSnapshot> snaps = new ArrayList<>();
            int selected = 0;
            for (int i = 0; i < bgFiles.length; i++) {
                File f = bgFiles[i];
                TabSnapshot snap = new TabSnapshot();
                snap.setTitle(f.getName());
                snap.setSelected(bgFilename.equals(f.getName()));
                if(snap.isSelected()) {
                    selected = i;
                }
                snaps.add(snap);
            }
            final int selectedPos = selected;
            post(() -> {
                pager.setVisibility(VISIBLE);
                bgAdapter.addItems(snaps);
                bgAdapter.notifyDataSetChanged();
                pager.setCurrentItem(selectedPos, false);
            });
        });
    }

    private void pickBackgroundImage() {
        // Opens documents of any type but narrows them to images through EXTRA_MIME_TYPES, and
        // allows several to be picked at once.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        activity.activityResultLauncher.launch(intent, res -> {
            File bgFolder = new File(activity.getFilesDir() + "/bg");
            // Gives up if the "bg" folder is missing and cannot be created.
            if (!bgFolder.exists() && !bgFolder.mkdirs()) return;
            removeBackground();
            if (res.getResultCode() == Activity.RESULT_OK) {
                Intent data = res.getData();
                if (data == null) return;
                LoadingOverlayHolder loading = new LoadingOverlayHolder(activity);
                // A single pick arrives as the intent's data URI; several picks arrive only in the
                // ClipData, which is read after this branch returns.
                Uri uri = data.getData();
                if (uri != null) {
                    DocumentFile source = DocumentFile.fromSingleUri(activity, uri);
                    if (source == null || !source.canRead()) return;
                    String name = source.getName();
                    if(name == null) return;
                    loading.show();
                    RequestHeaderCache.executor.execute(() -> {
                        // The stored name is made unique within the folder from the source's base
                        // name, with its extension dropped, since copyAndDecode rewrites the file
                        // as JPEG.
                        File output = new File(bgFolder, GeneralUtils.uniqueFileName(bgFolder.getAbsolutePath(), GeneralUtils.splitExtension(name)[0]));
                        Bitmap img = copyAndDecode(output, uri);
                        showBackground(img);
                        bgFilename = img != null ? output.getName() : "";
                        post(loading::dismiss);
                    });
                    return;
                }
                ClipData clipData = data.getClipData();
                if (clipData == null) return;
                loading.show();
                RequestHeaderCache.executor.execute(() -> {
                    // Each readable image is copied into the folder. The first one that decodes
                    // becomes the shown wallpaper, and the bitmaps of the rest are recycled while
                    // their files stay for the pager.
                    boolean selected = true;
                    for(int i = 0; i < clipData.getItemCount(); i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        DocumentFile source = DocumentFile.fromSingleUri(activity, item.getUri());
                        if (source == null || !source.canRead()) continue;
                        String name = source.getName();
                        if(name == null) continue;
                        File output = new File(bgFolder, GeneralUtils.uniqueFileName(bgFolder.getAbsolutePath(), GeneralUtils.splitExtension(name)[0]));
                        Bitmap img = copyAndDecode(output, item.getUri());
                        if(img != null) {
                            if (selected) {
                                bgFilename = output.getName();
                                showBackground(img);
                                selected = false;
                            } else {
                                BitmapUtils.recycle(img);
                            }
                        }
                    }
                    post(loading::dismiss);
                });
            }
        });
    }

    /**
     * A pinned "bgName" wins; otherwise a uniformly random file from the folder is loaded. It
     * blocks inside loadBackground, so callers run it on the executor.
     */
    private void loadRandomBackground(){
        File bgDir = new File(activity.getFilesDir()+"/bg");
        if(bgDir.exists()) {
            String fixedBg = Settings.getString("bgName");
            if(!fixedBg.isEmpty()) {
                loadBackground(new File(bgDir, fixedBg));
                return;
            }
            File[] bgFiles = bgDir.listFiles();
            if(bgFiles != null && bgFiles.length > 0)
                loadBackground(bgFiles[new Random().nextInt(bgFiles.length)]);
        }
    }

    /**
     * A null bitmap is ignored. Because callers are worker threads, all view changes are posted to
     * the main handler. On first use it switches the adapter to the ImageViewTheme context,
     * refreshes the rows, and inserts the image view at index 0 so it is drawn beneath the list.
     */
    private void showBackground(Bitmap img) {
        if(img == null) return;
        MainActivity.mainHandler.post(() -> {
            iconList.setBackgroundResource(R.color.halfDim);
            if (backgroundImage == null) {
                ContextThemeWrapper unTheme = new ContextThemeWrapper(activity, R.style.ImageViewTheme);
                adapter.setContext(unTheme);
                refreshAdapter();
                backgroundImage = new ImageView(activity);
                backgroundImage.setId(View.generateViewId());
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(backgroundImage, 0);
            }
            backgroundImage.setImageBitmap(img);
        });
    }

    /**
     * Undoes showBackground's view changes: it drops the image view, restores the activity context
     * on the adapter and clears the dim list background. It does nothing when no wallpaper view
     * exists.
     */
    private void removeBackground() {
        if (backgroundImage != null) {
            removeView(backgroundImage);
            backgroundImage = null;
            adapter.setContext(activity);
            iconList.setBackground(null);
            refreshAdapter();
        }
    }

    /**
     * Adds each item as a hidden tab and updates the tab count once, after the loop, from the tab
     * manager's order count.
     */
    public static void addAllToTabs(MainActivity activity, ArrayList<SiteItem> items) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            SiteItem item = items.get(i);
            addTab(item);
        }
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        // MainActivity.themeHelper.notifyChanged(): no such helper call in this MainActivity.
    }

    /**
     * The new tab takes the next global tab counter value as its id. The current id is saved and
     * restored around the insert so the visible tab stays the same, and runActions then applies
     * the queued changes.
     */
    private static void addTab(SiteItem item){
        FileItemOptions opt = new FileItemOptions();
        opt.setUrl(item.getUrl());
        opt.setTitle(item.getTitle());
        opt.setLocked(true);
        opt.setEnabled(true);
        BaseTab tab = new WebTabFragment();
        tab.setPageInfo(opt);
        int currentIdx = MainActivity.tabManager.getCurrentId();
        MainActivity.tabManager.addToOrder(++MainActivity.tabCounter, false);
        MainActivity.tabManager.addHiddenPage(MainActivity.getInstance().viewBinding.leftFrame, tab, MainActivity.tabCounter);
        MainActivity.tabManager.setCurrentId(currentIdx);
        MainActivity.tabManager.runActions();
    }

    /**
     * The single flag only picks the plural resource, and count is both the quantity and the
     * message argument. After confirmation the list is walked from the end so that removeItem's
     * index shifts never skip a row. Folders are deleted by kind and title, other items by kind.
     * An empty store is then cleared entirely, and edit mode ends.
     */
    private void confirmDelete(int count, boolean single) {
        Context context = activity;
        String msg = context.getResources().getQuantityString(single ? R.plurals.confirm_delete : R.plurals.confirm_delete_bulk, count, count);
        DialogItemView dialog = new DialogItemView(context, msg);
        dialog.setClickListeners(view -> {
            dialog.dismiss();
            ArrayList<SiteItem> items = adapter.getItems();
            for (int i = items.size() - 1; i >= 0; i--) {
                SiteItem item = items.get(i);
                if (item.isChecked()) {
                    adapter.removeItem(i);
                    if (item.isHeader()) shortcutStore.deleteFolder(item.getKind(), item.getTitle());
                    else shortcutStore.deleteById(item.getKind());
                }
            }
            if (shortcutStore.countAll() == 0) shortcutStore.clearAll();
            setIconEditMode(false);
        }, view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Synchronized; clears the weak reference and forgets it, so the next getInstance builds a new
     * view.
     */
    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

    /**
     * Opens the bookmark dialog without URL and label fields to create a folder from the adapter's
     * state. A result kind of -1 shows a failure message, and any dismissal leaves edit mode.
     */
    private void showMoveDialog(){
        EditBookmarkDialog dialog = new EditBookmarkDialog(activity);
        dialog.setTitle(activity.getString(R.string.dialog_add_folder));
        dialog.setDownloadMode(true);
        dialog.setShowUrl(false);
        dialog.setShowLabel(false);
        dialog.setStore(shortcutStore);
        dialog.setBookmarks(adapter);
        dialog.setResultListener(result -> {
            int status = result.getKind();
            if(status == -1)
                MainActivity.sessionStore.showMessage(R.string.msg_failed);
        });
        dialog.setOnDismissListener(() -> setIconEditMode(false));
        dialog.show();
    }

    private void openFolder(SiteItem folder) {
        // Path of the folder being opened: its parent path plus "/" plus its title, or just the
        // title at the root. For example, parent "News" and title "Tech" give "News/Tech".
        String rawPath = folder.getFolder().isEmpty() ? folder.getTitle() : folder.getFolder() + "/" + folder.getTitle();
        shortcutStore.setCurrentFolder(rawPath);
        if (folderHistory == null) {
            folderHistory = new ArrayList<>();
        }
        // The new folder's rows are read on a worker and handed to showItems on the UI thread.
        RequestHeaderCache.executor.execute(() -> {
            ArrayList<SiteItem> list = shortcutStore.getItems();
            post(() -> showItems(list));
        });
    }

    /**
     * Inside a folder (non-empty current path), a kind-0 row is prepended, which onItemClick
     * treats as "go up". The placeholder row that opens the add menu is then added, and the
     * adapter is set again so every row is rebound.
     */
    private void showItems(ArrayList<SiteItem> list){
        if(!isStoreEmpty()){
            SiteItem item = new SiteItem();
            item.setKind(0);
            list.add(0, item);
        }
        adapter.setItems(list);
        adapter.addPlaceholder(true);
        // Fresh rows: every icon is loaded again as it scrolls into view.
        for (SiteItem s : list) s.reset();
        iconList.setAdapter(adapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Uses the theme's primary colour as the plain background, which a wallpaper image view
        // later covers.
        setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.colorPrimary));
        NotifyListBinding binding = NotifyListBinding.inflate(activity.getLayoutInflater(), this, true);
        dimOverlay = binding.notifyLayout;
        moreButton = binding.badgeImage;
        menuButton = binding.menuImage;
        deleteButton = binding.actionImage;
        editBar = binding.listContainer;
        adapter = new ThemedItemAdapter(activity);
        // Stable ids together with change animations turned off let refreshAdapter's range
        // notifications rebind rows in place without a cross-fade.
        adapter.setHasStableIds(true);
        adapter.addPlaceholder(true);
        iconList = binding.recyclerList;
        iconList.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = iconList.getItemAnimator();
        if(animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        iconList.setOnTouchListener(new RecyclerTouchListener(iconList, this, this));
        iconList.addOnScrollListener(scrollListener);
        // The first rows load synchronously from the store, while the wallpaper loads on the
        // executor.
        loadItems();
        // In right-to-left locales the whole view is mirrored with a 180° Y rotation.
        if (TextUtils.getLayoutDirectionFromLocale(java.util.Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) setRotationY(180f);
        setupListeners();
        // In night mode, drawing goes through a hardware layer with a dim paint; see
        // setHardwareLayer.
        if (NightMode.isNightActive()) setHardwareLayer(true);
        // Each size change of the overlay re-runs bottom alignment, since the offset depends on
        // the available height.
        binding.notifyLayout.setOnSizeChangedListener((w, h, oldw, oldh) -> {
            if(bottomAlign){
                adjustTranslation();
            }
        });
    }

    /**
     * True whenever a reference object exists, even if the view it pointed to has been collected.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Returns the live view if the weak reference still holds one; otherwise builds a new one on
     * the current MainActivity and stores a fresh reference.
     */
    public static BlankPageView getInstance() {
        if (instance != null) {
            BlankPageView view = instance.get();
            if (view != null) {
                return view;
            }
        }
        BlankPageView view = new BlankPageView(MainActivity.getInstance());
        instance = new WeakReference<>(view);
        return view;
    }

    /**
     * True at the root, i.e. when the current folder path is empty; the number of items plays no
     * part.
     */
    private boolean isStoreEmpty() {
        return shortcutStore.getCurrentFolder().isEmpty();
    }

    private void loadItems() {
        showItems(shortcutStore.getItems());
        RequestHeaderCache.executor.execute(() -> loadRandomBackground());
    }

    /**
     * The selection is captured when the menu opens. Id 1 (open in a new tab) appears only for
     * exactly one item, id 2 (open in tabs) for 1 to 30 items, id 3 (share) for any selection, and
     * id 4 (select all) always. With 31 selected, the open-in-tabs entry is left out.
     */
    private void showMoreMenu() {
        ArrayList<SiteItem> list = adapter.getSelectedItems(false);
        int count = list.size();
        boolean multiple = count > 1;
        MenuAdapter popup = new MenuAdapter(activity);
        if (count == 1) {
            popup.addItem(1, 1, R.string.open_a_new_tab);
        }
        ShareMenu shareMenu = null;
        if(count > 0) {
            if (count <= 30) {
                popup.addItem(2, 2, R.string.open_tab);
            }
            shareMenu = new ShareMenu(activity);
            popup.addMenuItem(3, 3, null, activity.getString(R.string.share_link), shareMenu.getLastIcon());
        }
        popup.addItem(4, 4, android.R.string.selectAll);
        ShareMenu finalShareMenu = shareMenu;
        popup.setOnItemClickListener((menu, item) -> {
            menu.dismiss();
            int id = item.getItemId();
            switch (id) {
                case 1: {
                    activity.newTab(list.get(0).getUrl(), false, true);
                    break;
                }
                case 2: {
                    // Several items become hidden tabs through addAllToTabs; a single item opens
                    // as one background tab.
                    if (multiple) {
                        addAllToTabs(activity, list);
                    } else {
                        activity.openBackgroundTab(list.get(0).getUrl(), null);
                    }
                    break;
                }
                case 3: {
                    BookmarkFragment.shareBookmarks(activity, list, multiple, item.isPressed());
                    break;
                }
                case 4: {
                    adapter.checkAll();
                    break;
                }
            }
        });
        popup.show(moreButton);
        // The share entry's icon is prepared only after the popup is shown, and only when a share
        // menu was created.
        if (finalShareMenu != null) {
            finalShareMenu.prepareIcon(popup, 3);
        }
    }

    /**
     * The list must be non-empty, since the first item sets the title; the menu button checks this
     * before calling. The URL field appears only for a single item that is neither a folder nor
     * special. Any result leaves edit mode, and a negative kind also shows a failure message.
     */
    private void showItemMenu(ArrayList<SiteItem> list) {
        int count = list.size();
        boolean single = count == 1;
        SiteItem item = list.get(0);
        EditBookmarkDialog dialog = new EditBookmarkDialog(activity);
        dialog.setTitle(activity.getString(single && item.isHeader() ? R.string.dialog_folder : R.string.bookmark_edit));
        dialog.setShowTitle(single);
        dialog.setShowUrl(single && !item.isHeader() && !item.isSpecial());
        // setRootMode(isStoreEmpty() && adapter.getSelectedItems(false).isEmpty()): EditBookmarkDialog has no root mode (unclear what it did).
        dialog.setStore(shortcutStore);
        dialog.setItems(list);
        dialog.setBookmarks(adapter);
        dialog.setResultListener(result -> {
            int status = result.getKind();
            if(status < 0) {
                MainActivity.sessionStore.showMessage(R.string.msg_failed);
            }
            setIconEditMode(false);
        });
        dialog.show();
    }

    private void showAddMenu(View view) {
        // Inside a folder the popup is skipped and the add dialog opens straight away.
        if (!isStoreEmpty()) {
            showPageMenu();
            return;
        }
        MenuAdapter popup = new MenuAdapter(activity);
        // Ids: 0 add a shortcut, 1 new folder, 2 wallpaper dialog, 3 toggle bottom alignment
        // (checked while it is on).
        popup.addItemWithIcon(0, 0, R.attr.drawable_dialog_add, R.string.bookmark_add);
        popup.addItemWithIcon(2, 2, R.attr.drawable_dialog_background, R.string.bg_title);
        popup.addItemWithIconAndDrawable(3, 3, R.attr.drawable_dialog_check, R.string.bottom_align, bottomAlign?popup.getCheckIcon():null);
        MenuItem2 item = popup.addItemWithIcon(1, 1, R.attr.drawable_dialog_folder, R.string.dialog_add_folder);
        if(NightMode.isNightActive()){
            // Alpha 178 of 255 leaves the folder icon about 70% opaque in night mode.
            item.getIcon().setAlpha(178);
        }
        popup.setOnItemClickListener((menu, item2) -> {
            menu.dismiss();
            switch (item2.getItemId()) {
                case 0:
                    showPageMenu();
                    break;
                case 1:
                    showMoveDialog();
                    break;
                case 2:
                    showBackgroundDialog();
                    break;
                case 3:
                    toggleAlign();
                    break;
            }
        });
        popup.show(view);
    }

    /**
     * When the view is attached and all content fits within the list height, every row is notified
     * with a one-element payload so it rebinds in place. Otherwise the adapter is set again, which
     * rebinds every row.
     */
    private void refreshAdapter() {
        if(getParent() != null && iconList.getHeight() >= iconList.computeVerticalScrollRange()){
            ArrayList<SiteItem> list = new ArrayList<>();
            list.add(new SiteItem());
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), list);
        }else {
            iconList.setAdapter(adapter);
        }
    }

    /**
     * Copies the picked stream into out and decodes the file. It then truncates the same file and
     * writes the bitmap back as JPEG at quality 90, scaled within a square whose side is the
     * larger view dimension (1080×2340 gives 2340). It returns the scaled bitmap. If decoding
     * fails, it deletes the file, or schedules deletion at exit, and returns null; an IOException
     * also returns null.
     */
    private Bitmap copyAndDecode(File out, Uri input) {
        try (InputStream in = activity.getContentResolver().openInputStream(input);
             OutputStream os = new FileOutputStream(out, false)) {
            // A null stream leaves out empty, so the decode below yields no bitmap and the file is
            // removed.
            if (in != null) {
                PageTools.copyStream(in, os);
            }
            Bitmap img = BitmapUtils.loadBitmap(activity, out.getAbsolutePath());
            try (OutputStream o = new FileOutputStream(out, false)) {
                int s = Math.max(getWidth(), getHeight());
                if (img != null) {
                    Bitmap bitmap = BitmapUtils.scale(img, s, s);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
                    return bitmap;
                }
                if (!out.delete()) {
                    out.deleteOnExit();
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Returns false so the touch still reaches the views below after edit mode ends.
        dimOverlay.setOnTouchListener((v, event) -> {
            if (isEditMode()) {
                setIconEditMode(false);
            }
            return false;
        });
        menuButton.setOnClickListener(v -> {
            ArrayList<SiteItem> selected = adapter.getSelectedItems(true);
            if (selected.isEmpty()) {
                MainActivity.sessionStore.showMessage(R.string.no_folder);
                return;
            }
            showItemMenu(selected);
        });
        deleteButton.setOnClickListener(v -> {
            // Counts checked rows. allFolders stays true only if every checked row is a folder,
            // and it picks the delete message. For example, two folders and one shortcut checked
            // give count 3 with the bulk wording.
            ArrayList<SiteItem> selected = adapter.getItems();
            int selectedCount = 0;
            boolean allFolders = true;
            for (int i = 0; i < selected.size(); i++) {
                SiteItem item = selected.get(i);
                if (item.isChecked()) {
                    allFolders = allFolders && item.isHeader();
                    selectedCount++;
                }
            }
            if (selectedCount == 0) {
                MainActivity.sessionStore.showMessage(R.string.no_item);
                return;
            }
            confirmDelete(selectedCount, allFolders);
        });
        moreButton.setOnClickListener(v -> showMoreMenu());
        // Losing focus ends edit mode; onItemLongClick requests focus on the list before entering
        // it, so this fires once focus moves elsewhere.
        iconList.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                setIconEditMode(false);
            }
        });
    }

    private void ensureVisible() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Acts on the old value: if alignment was on, it resets the offset and overscroll; if off, it
     * computes the offset. It then flips the flag and saves it as 1 or 0 under "bAlign".
     */
    private void toggleAlign() {
        if (bottomAlign) {
            iconList.setTranslationY(0);
            iconList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            adjustTranslation();
        }
        Settings.putInt("bAlign", (bottomAlign = !bottomAlign) ? 1 : 0);
    }

    /**
     * If this view is already the container's first child it is only made visible. Otherwise it is
     * detached from any old parent, given bottom padding equal to the footer height so the footer
     * does not cover the rows, and inserted at index 0 behind the container's other children.
     */
    public View attachTo(ViewGroup container) {
        if (container.getChildCount() > 0 && container.getChildAt(0) == this) {
            ensureVisible();
            return this;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        int height = FooterBehavior.getFooterHeight();
        if (height != getPaddingBottom()) {
            setPadding(0, 0, 0, height);
        }
        ensureVisible();
        container.addView(this, 0);
        return this;
    }

    /**
     * Does nothing while dark mode is forced. Otherwise it keeps a hardware layer either way;
     * enable adds the dim paint and disable drops it.
     */
    public void setHardwareLayer(boolean enable) {
        if (!NightMode.isDarkForced()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, enable ? new ColorFilterHelper().createDimPaint(true) : null);
        }
    }

    public void refresh(){
        refreshAdapter();
    }

    /**
     * Checks run in this order: the placeholder opens the add menu; in selection mode any row
     * except the kind-0 up row is toggled; the up row moves to the parent folder; folders open;
     * other rows load their URL.
     */
    @Override
    public void onItemClick(View view, int position) {
        SiteItem item = adapter.getItem(position);
        if(item.isPlaceholder()){
            showAddMenu(view);
            return;
        }
        boolean isEditMode = adapter.isSelectionMode();
        if(isEditMode && item.getKind() != 0) {
            adapter.toggleItem(position);
            return;
        }
        // default click listener
        String url = item.getUrl();
        if (item.isHeader() || item.getKind() == 0) {
            if (item.getKind() == 0) {
                String folder = shortcutStore.getCurrentFolder();
                // Drops the last path segment: "News/Tech" becomes "News", and "News" becomes ""
                // (the root).
                int i = folder.lastIndexOf("/");
                folder = i > -1 ? folder.substring(0, i) : "";
                setIconEditMode(false);
                shortcutStore.setCurrentFolder(folder);
                showItems(shortcutStore.getItems());
                if (folderHistory != null && !folderHistory.isEmpty()) {
                    folderHistory.remove(folderHistory.size() - 1);
                }
            } else {
                openFolder(item);
            }
        } else {
            // The keyboard is hidden before navigating. Special items go through RedirectResolver
            // unless their URL starts with one fixed prefix, in which case they load directly.
            MainActivity.keyboardHidden(activity.viewBinding.addAppBar);
            if(item.isSpecial() && !url.startsWith("https://www.gamezop.com/")) {
                new RedirectResolver(activity, url);
                return;
            }
            activity.loadInput(url);
        }
    }

    /**
     * Opens the add dialog, pre-filled with the current page when that page is not blank. On
     * success the list scrolls to the second-to-last position; a kind of -1 shows a failure
     * message. Selection mode is switched off on the adapter itself.
     */
    public void showPageMenu() {
        EditBookmarkDialog dialog = new EditBookmarkDialog(activity);
        dialog.setTitle(activity.getString(R.string.bookmark_add));
        dialog.setStore(shortcutStore);
        dialog.setAddMode(true);
        dialog.setBookmarks(adapter);
        WebTabFragment tab = MainActivity.tabManager.getCurrentBrowserPage();
        if (tab != null && !tab.isBlank()) {
            dialog.setTab(tab.getPageData());
        }
        dialog.setResultListener(result -> {
            int status = result.getKind();
            if(status > -1) {
                iconList.smoothScrollToPosition(adapter.getItemCount() - 2);
                // MainActivity.themeHelper.notifyChanged(): no such helper call in this MainActivity.
            } else if(status == -1){
                MainActivity.sessionStore.showMessage(R.string.msg_failed);
            }
            if(adapter.isSelectionMode()){
                adapter.setSelectionMode(false);
            }
        });
        dialog.show();
    }

    protected String getBgFilename(){
        return bgFilename;
    }

    public boolean isEditMode() {
        return adapter.isSelectionMode();
    }

    /**
     * Only rows with a positive kind start editing and dragging. The drag helper is created once
     * and reused. A synthetic ACTION_DOWN at the row's centre is sent to the list before
     * startDrag, so the list has an active touch stream to drag with. Returns true to consume the
     * long press in every case.
     */
    @Override
    public boolean onItemLongClick(View view, int index) {
        iconList.requestFocus();
        SiteItem item = adapter.getItem(index);
        if (item.getKind() > 0) {
            if (!isEditMode()) setIconEditMode(true);
            // adapter.setDragItem(item): ItemAdapter has no drag item; the touch helper below drags the held row.
            if (dragHelper == null) {
                dragHelper = new ItemTouchHelper(new BookmarkDragCallback(true, adapter, shortcutStore));
                dragHelper.attachToRecyclerView(iconList);
            }
            RecyclerView.ViewHolder holder = iconList.getChildViewHolder(view);
            if (holder != null) {
                long clock = SystemClock.uptimeMillis();
                MotionEvent ev = MotionEvent.obtain(
                        clock, clock, MotionEvent.ACTION_DOWN,
                        view.getX() + view.getWidth() / 2f,
                        view.getY() + view.getHeight() / 2f, 0);
                iconList.dispatchTouchEvent(ev);
                ev.recycle();
                dragHelper.startDrag(holder);
            }
        }
        return true;
    }

    /**
     * Rows are refreshed only without a wallpaper, because while one is shown the adapter uses the
     * ImageViewTheme context, which the theme does not affect. The bar and button images are then
     * reloaded from the theme.
     */
    public void applyTheme(boolean hardwareLayer) {
        setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.colorPrimary));
        if(bgFilename.isEmpty()) {
            refreshAdapter();
        }
        editBar.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.bar_background));
        deleteButton.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.drawable_bookmark_trash));
        menuButton.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.drawable_dialog_menu));
        moreButton.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.drawable_more));
        setHardwareLayer(hardwareLayer);
    }

    /**
     * On each new touch it clears focus from the app bar and disables swipe-to-refresh. It never
     * intercepts on its own and leaves that decision to FrameLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (activity.viewBinding.addAppBar.isFocused()) {
                activity.viewBinding.addAppBar.clearFocus();
            }
            activity.viewBinding.swipeRefresh.setEnabled(false);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Turning on registers the back callback and shows the edit bar. Turning off removes both, and
     * 400ms later sends a cancel event to the list to end any drag the helper has running.
     * Alignment is redone because the bottom margin differs between the modes (64dp versus 18dp).
     */
    public void setIconEditMode(boolean mode) {
        adapter.setSelectionMode(mode);
        if (mode) {
            activity.viewBinding.swipeRefresh.setDisallowTouch(false);
            activity.getOnBackPressedDispatcher().addCallback(backCallback);
            editBar.setVisibility(VISIBLE);
        } else {
            backCallback.remove();
            editBar.setVisibility(GONE);
            if (dragHelper != null) {
                iconList.postDelayed(() -> iconList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0)), 400);
            }
        }
        if(bottomAlign){
            adjustTranslation();
        }
    }
}
