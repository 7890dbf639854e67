/*
 * Runs a file screen with two list sources: the downloads list backed by DownloadListAdapter and a
 * folder browser backed by FileListAdapter, plus an upload mode that lets a caller pick files and
 * returns them as ClipData. Whenever the source changes, the activity swaps in a new fileAdapter
 * and attaches it to one lazily created RecyclerView through setupRecyclerView. Navigation state
 * lives in currentDir and pathStack, while mimeFilter and sortOrder feed folder reloads and
 * searches. From onResume until onStop the activity binds DownloadService, whose progress,
 * completion and removal messages arrive in messageHandler. Work done on
 * RequestHeaderCache.executor reports back through uiHandler on the main looper.
 */
package net.belvavio.browser;

import app.download.DownloadDatabase;

import app.download.list.BaseFileAdapter;
import app.download.list.DownloadInfo;
import app.download.list.DownloadItem;
import app.download.list.DownloadListAdapter;
import app.download.list.DownloadRow;
import app.download.list.FileListAdapter;

import app.imagesearch.LensUploader;

import app.popupmenu.MenuAdapter;

import app.share.ShareMenu;

import app.shared.AppUtils;
import app.shared.ColorFilterHelper;
import app.shared.LocaleUtils;
import app.shared.PageTools;
import app.shared.StorageVolumes;
import app.shared.GeneralUtils;

import app.tabs.ui.SpaceItemDecoration;

import app.ui.FindBarView;
import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.ImageViewerController;
import app.ui2.InputItemView;
import app.ui2.RadioItemGroup;
import app.ui2.PopupOverlay;

import download.DownloadFile;
import download.MediaStoreFile;

import databinding.LockerBinding;
import ui.binding.ScrollDetailBinding;

import androidx.appcompat.view.ContextThemeWrapper;

import touch.RecyclerTouchListener;

import net.belvavio.browser.it.FileChooser;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class LockerActivity extends ComponentActivity implements View.OnClickListener, RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener{
    /**
     * Registered at construction, where the constructor also calls registerPermissionLauncher on
     * it, and later passed to FileChooser.requestStoragePermission in openFileManager.
     */
    public final ResultLauncher<Intent, androidx.activity.result.ActivityResult> filePickerLauncher = ResultLauncher.forActivityIntent(this);
    public DownloadDatabase taskManager;
    public BaseFileAdapter fileAdapter;
    /**
     * gridLayout starts true only so that onCreate can test the stored locker kind against the
     * grid form. uploadMode comes from the launching intent's "upload" extra.
     */
    boolean gridLayout = true, uploadMode;
    LockerBinding binding;
    /**
     * currentDir is the folder being shown and rootDir is the download folder from Settings.
     * deviceRoot is set on the first trip past the top in navigateUp and is reused on later trips
     * as the Device entry.
     */
    private File rootDir, currentDir, deviceRoot = null;
    private FindBarView searchBar;
    private RecyclerView recyclerView;
    /**
     * Non-null only while enterSelectionMode holds a pending move batch; the back callback and
     * showOptionsMenu check it to detect that state.
     */
    private ArrayList<DownloadRow> selectedItems;
    private DownloadService downloadService;
    /**
     * Becomes true only in onServiceConnected, and onStop and onDestroy clear it before unbinding
     * so the connection is not unbound twice.
     */
    private boolean serviceBound;
    private InputMethodManager inputMethodManager;
    private String[] mimeTypes;
    private boolean showHidden;
    /**
     * Holds the item id picked in showSortDialog, from 0 to 3, and is passed to each adapter load
     * and search.
     */
    private int sortOrder = 0;
    /**
     * A MIME prefix such as "video/" set by the category filters and passed to the adapter with
     * every folder load and search.
     */
    private String mimeFilter = "";
    private ImageViewerController actionMenu;
    /**
     * Set by the scroll listener before it asks for another page. While it stays true, further
     * scroll-state changes at the bottom request nothing more.
     */
    private boolean loadingMore = false, multipleAllowed;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // canScrollVertically(1) is false once the list cannot move further down. Reaching the
            // end then loads the next page of the folder, or of the search results when a search
            // bar exists.
            if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                loadingMore = true;
                if (searchBar == null) {
                    fileAdapter.loadFolderPage(mimeFilter, sortOrder);
                } else {
                    fileAdapter.loadSearchPage(searchBar.getWord(), mimeFilter, sortOrder);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The cast holds for both layouts because GridLayoutManager extends
            // LinearLayoutManager; a missing manager or an empty visible range ends the pass
            // early.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) return;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) return;
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // Only visible, previewable rows whose thumbnail is not yet loaded get a request, so
            // scrolling fetches thumbnails for what is on screen.
            for (int i = firstVisible; i <= lastVisible; i++) {
                DownloadRow item = fileAdapter.getItem(i);
                if (item != null && !item.isThumbnailLoaded()) {
                    if (item.isPreviewable()) {
                        fileAdapter.loadThumbnail(glideManager, item, i);
                    }
                }
            }
            if (searchBar != null) {
                // Passes the last visible position and the item count, which updateProgressText
                // shows as the search bar's current and total figures.
                updateProgressText(lastVisible, fileAdapter.getItemCount());
            }
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            DownloadService.LocalBinder downloadBinder = (DownloadService.LocalBinder) binder;
            downloadService = downloadBinder.getService();
            // attachHandler receives the activity's messageHandler and returns a handler, and
            // message 1 is sent to it. serviceBound turns true only after this, once the
            // connection is live.
            Handler messageHandler = downloadService.attachHandler(LockerActivity.this.messageHandler);
            Message message = messageHandler.obtainMessage(1);
            message.sendToTarget();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Sends message 2 to the service's handler and clears serviceBound, so the next
            // onResume binds again.
            Handler messageHandler = downloadService.getHandler();
            Message message = messageHandler.obtainMessage(2);
            message.sendToTarget();
            serviceBound = false;
        }
    };
    /**
     * Main-thread handler that background tasks in this class use to touch views. Code 1 appends a
     * row, 2 starts an activity, 3 shows a count, 4 redraws a changed row, 5 reports a failure and
     * 6 ends a move batch.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    DownloadRow item = (DownloadRow) msg.obj;
                    fileAdapter.addItem(item);
                    // The new row sits at the end, so its position is the count after addItem
                    // minus one. For example, with 4 rows before the insert, position 4 is
                    // announced.
                    fileAdapter.notifyItemInserted(fileAdapter.getItemCount() - 1);
                    break;
                }
                case 2: {
                    Intent intent = (Intent) msg.obj;
                    startActivity(intent);
                    break;
                }
                case 3: {
                    // The count in arg1 serves both as the plural quantity and as the format
                    // argument, so 3 picks the plural form and prints 3. The label changes only
                    // when the adapter is selectable.
                    if(fileAdapter.isSelectable()) binding.pathLabel.setText(getResources().getQuantityString(2131755019, msg.arg1, msg.arg1));
                    if(searchBar != null) searchBar.setTotalText(msg.arg1);
                    break;
                }
                case 4: {
                    DownloadRow item = (DownloadRow) msg.obj;
                    fileAdapter.notifyItemChanged(fileAdapter.indexOf(item));
                    break;
                }
                case 5: {
                    MainActivity.sessionStore.showMessage(2131886290);
                    break;
                }
                case 6: {
                    // Clicking actionButton runs the cancel listener that enterSelectionMode
                    // installed, which ends the move batch, and the list then reloads to show the
                    // moved files.
                    binding.actionButton.performClick();
                    refreshCurrentList();
                    break;
                }
            }
        }
    };
    /**
     * Receives DownloadService's messages. It ignores every message while
     * fileAdapter.isSelectable() is false, so download updates reach only a selectable adapter.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(!fileAdapter.isSelectable()) return;
            switch (msg.what) {
                case 4: {
                    handleUpdateMessage(msg);
                    break;
                }
                case 5: {
                    handleCompleteMessage(msg);
                    break;
                }
                case 3:{
                    reloadCurrentDir();
                    break;
                }
                case 6: {
                    handleRemoveMessage(msg);
                    break;
                }
            }
        }
    };
    /**
     * Handles FileChooser's permission result. A value of 1 replaces the downloads list with a new
     * FileListAdapter opened at rootDir, in the stored layout, with the folder-browser toolbar;
     * any other value leaves the screen as it is.
     */
    private final ValueCallback<Integer> storagePermissionCallback = integer -> {
        if (integer == 1) {
            exitSelectionMode();
            binding.titleText.setText(2131886365);
            binding.selectionBar.setVisibility(View.VISIBLE);
            binding.closeButton.setOnClickListener(this);
            binding.fab.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130968914));
            binding.pathContainer.setBackgroundResource(2131231014);
            currentDir = new File(rootDir, "");
            updatePathLabel();
            fileAdapter = new FileListAdapter(LockerActivity.this);
            setupRecyclerView(gridLayout);
            fileAdapter.openFolder(currentDir, mimeFilter, sortOrder);
        }
    };
    private RequestManager glideManager;
    /**
     * Handles back presses by undoing state in priority order: a pending move batch, a dismissed
     * search bar, selection or loading in the downloads list, and then the folder history in
     * pathStack. Only when all of these are clear does it finish in upload mode or for a
     * selectable adapter, and otherwise it switches to the downloads list.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if(selectedItems != null) {
                binding.actionButton.performClick();
                return;
            }
            // A dismissed search bar is dropped on the next back press, and with searchBar null
            // refreshCurrentList reloads the list without a search.
            if(searchBar != null && searchBar.isDismissed()) {
                searchBar = null;
                refreshCurrentList();
                return;
            }
            if(!uploadMode){
                if(fileAdapter.isSelectionMode()){
                    // The first back press during a load cancels the load and leaves selection
                    // mode on; a later press exits selection mode.
                    if (fileAdapter.isLoading()) fileAdapter.cancelLoading(true);
                    else exitSelectionMode();
                    return;
                }
            }
            // pathStack holds absolute paths, pushed when a folder is opened and by navigateUp.
            // Back pops the newest entry; for example, after opening /x/y from /x the stack is
            // [/x] and back returns to /x.
            if (!pathStack.isEmpty()) {
                int lastIndex = pathStack.size() - 1;
                currentDir = new File(pathStack.get(lastIndex), "");
                pathStack.remove(lastIndex);
                updatePathLabel();
                refreshCurrentList();
                return;
            }
            if(uploadMode || fileAdapter.isSelectable()) {
                finish();
                return;
            }
            openFileManager();
        }
    };
    private final MenuAdapter.OnItemClickListener menuClickListener = new LockerActivity$MenuListener(this);
    private final List<String> pathStack;

    /**
     * Sets up the locale, creates pathStack and registers the permission launcher on
     * filePickerLauncher before any lifecycle callback runs.
     */
    public LockerActivity(){
        LocaleUtils.init(this);
        pathStack = new ArrayList<>();
        filePickerLauncher.registerPermissionLauncher(this);
    }

    /**
     * Switches between the two sources. From a selectable adapter, Android 11 and later leaves the
     * app for an external file app, falling back to a Downloads chooser, while older versions
     * request storage permission so that storagePermissionCallback can open the folder browser.
     * Otherwise it rebuilds the downloads list.
     */
    @SuppressLint("NewApi")
    private void openFileManager() {
        pathStack.clear();
        if(fileAdapter.isSelectable()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                try{
                    // Any exception from this launch falls back to a chooser for the system
                    // downloads view.
                    startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
                    startActivity(Intent.createChooser(intent,"Downloads"));
                }
            } else FileChooser.requestStoragePermission(this, filePickerLauncher, storagePermissionCallback);
            return;
        }

        // Returning to downloads always uses the list layout and opens the adapter with a null
        // folder, and pathStack has already been cleared above.
        exitSelectionMode();
        binding.titleText.setText(2131886443);
        binding.selectionBar.setVisibility(View.GONE);
        binding.closeButton.setOnClickListener(null);
        binding.fab.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969482));
        binding.pathContainer.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130968914));
        fileAdapter = new DownloadListAdapter(this);
        setupRecyclerView(false);
        fileAdapter.openFolder(null, mimeFilter, sortOrder);
    }

    /**
     * Builds the options popup for the current state. Item ids match the cases in
     * LockerActivity$MenuListener, and the close entry is added in every state.
     */
    private void showOptionsMenu(){
        // True when the selection toolbar is gone, that is, while no selection is in progress. In
        // that case refresh and view settings are offered, plus new folder and layout for a
        // non-selectable adapter.
        boolean isSelectMode = binding.selectionToolbar.getVisibility() == View.GONE;
        MenuAdapter menu = new MenuAdapter(this);
        if(isSelectMode){
            menu.addItem(0, 0, 2131886583);
            if(!fileAdapter.isSelectable()) {
                menu.addItem(7, 1, 2131886135);
                menu.addItem(1, 2, 2131886450);
            }
            menu.addItem(5, 3, 2131886534);
        } else if(selectedItems == null){
            menu.addItem(2, 1, 2131886530);
            menu.addItem(3, 2, 2131886586);
            menu.addItem(4, 3, android.R.string.selectAll);
        }
        menu.addItem(6, 6, 2131886295);
        menu.setOnItemClickListener(menuClickListener);
        menu.show(binding.menuButton);
    }

    /**
     * Creates the RecyclerView on the first call only and reuses it afterwards, so its listeners
     * and its place in the layout are set up once. Each call reapplies the layout manager and
     * attaches fileAdapter, which the caller must already have assigned.
     */
    final void setupRecyclerView(boolean isGridMode) {
        if(recyclerView == null) {
            recyclerView = new RecyclerView(new ContextThemeWrapper(this,R.style.Theme_Browser_Google));
            recyclerView.setId(View.generateViewId());
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setOnTouchListener(new RecyclerTouchListener(recyclerView, this, this));
            // Change animations are turned off so that the frequent notifyItemChanged calls from
            // progress updates redraw rows in place.
            final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            // Width -1 is MATCH_PARENT and height 0 lets the constraints between pathContainer and
            // selectAllButton size the list.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, 0);
            params.topToBottom = R.id.pathContainer;
            params.bottomToTop = R.id.selectAllButton;
            binding.contentContainer.addView(recyclerView,25, params);
            // infoButton is re-anchored below the new list, using the id generated above.
            ConstraintLayout.LayoutParams found = (ConstraintLayout.LayoutParams) binding.infoButton.getLayoutParams();
            found.topToBottom = recyclerView.getId();
            binding.infoButton.setLayoutParams(found);
        }
        applyLayoutManager(isGridMode);
        fileAdapter.setGridMode(isGridMode);
        recyclerView.setAdapter(fileAdapter);
    }

    /**
     * Turns the screen into a file picker. It hides the category tabs, FAB, menu and sort
     * controls, stops toolbar scrolling and starts a FileListAdapter in selection mode at rootDir.
     * The confirm button hands the chosen files back to the caller. Finally it normalises the
     * requested MIME types and scans rootDir with that filter.
     */
    private void setupUploadMode(Intent mIntent){
        binding.allButton.setVisibility(View.GONE);
        binding.allTab.setVisibility(View.GONE);
        binding.allIndicator.setVisibility(View.GONE);
        binding.imageButton.setVisibility(View.GONE);
        binding.imageTab.setVisibility(View.GONE);
        binding.imageIndicator.setVisibility(View.GONE);
        binding.videoButton.setVisibility(View.GONE);
        binding.videoTab.setVisibility(View.GONE);
        binding.videoIndicator.setVisibility(View.GONE);
        binding.audioButton.setVisibility(View.GONE);
        binding.audioTab.setVisibility(View.GONE);
        binding.audioIndicator.setVisibility(View.GONE);
        binding.appButton.setVisibility(View.GONE);
        binding.appTab.setVisibility(View.GONE);
        binding.appIndicator.setVisibility(View.GONE);
        binding.textButton.setVisibility(View.GONE);
        binding.textTab.setVisibility(View.GONE);
        binding.textIndicator.setVisibility(View.GONE);
        binding.titleText.setText(2131886365);
        fileAdapter = new FileListAdapter(LockerActivity.this);
        currentDir = new File(rootDir, "");
        binding.closeButton.setOnClickListener(this);
        binding.fab.setVisibility(View.GONE);
        binding.pathContainer.setBackgroundResource(2131231014);
        updatePathLabel();
        setupRecyclerView(gridLayout);
        binding.cancelButton.setVisibility(View.GONE);
        binding.menuButton.setVisibility(View.GONE);
        // Read once here; onItemClick uses it to keep at most one row selected when the caller did
        // not allow multiple picks.
        multipleAllowed = mIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
        binding.appBar.setExpanded(true);
        AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams) binding.toolbar.getLayoutParams();
        appBarLayoutParams.setScrollFlags(0);
        binding.toolbar.setLayoutParams(appBarLayoutParams);
        fileAdapter.setSelectionMode(true);
        binding.selectionPanel.setVisibility(View.GONE);
        binding.sortText.setVisibility(View.GONE);
        binding.sortButton.setVisibility(View.GONE);
        binding.confirmButton.setVisibility(View.VISIBLE);
        // Builds one ClipData from file URIs: the first URI creates it and each later one is
        // added, so the caller receives every selected file. The result reuses the launching
        // intent, and an empty selection does nothing.
        binding.confirmButton.setOnClickListener(v -> {
            ArrayList<DownloadRow> selectedItems = fileAdapter.getSelectedItems();
            if(selectedItems.isEmpty()) return;
            Intent intent = getIntent();
            ClipData data = null;
            for(int i = 0; i < selectedItems.size(); i++){
                Uri uri = Uri.fromFile(new File(selectedItems.get(i).getPath()));
                if(i == 0) data = ClipData.newRawUri(null, uri);
                else data.addItem(new ClipData.Item(uri));
            }
            intent.setClipData(data);
            setResult(RESULT_OK, intent);
            finish();
        });
        mimeTypes[0] = mimeTypes[0].replace("/*", "");
        mimeTypes[0] = mimeTypes[0].replace("*", "");
        for(int i = 0; i < mimeTypes.length; i++){
            if(mimeTypes[i].equals("audio/mp3") || mimeTypes[i].equals("audio/mp4")) mimeTypes[i] = "audio/mpeg";
        }
        fileAdapter.scanFiltered(rootDir, mimeTypes);
    }

    /**
     * Asks for a folder name and creates it in currentDir. Slashes are removed, so "a/b" becomes
     * "ab" and mkdir makes a single level. Empty input or an existing folder keeps the dialog open
     * with a message; otherwise the dialog closes and mkdir's result chooses between a checkmark
     * with a reload and an error message.
     */
    final void showCreateFolderDialog(){
        InputItemView create_folder = new InputItemView(this);
        EditText folderName = create_folder.createInputField(10, 1024);
        folderName.setHint(2131886376);
        folderName.requestFocus();
        create_folder.setCustomView(folderName);
        create_folder.setupEnterAction(folderName);

        create_folder.setSecondClickListener(v -> {
            String input = folderName.getText().toString().replace("/", "");
            if(input.isEmpty()){
                MainActivity.sessionStore.showLongMessage(2131886518);
                return;
            }
            File newFolder = new File(currentDir, input);
            if (newFolder.isDirectory()) {
                MainActivity.sessionStore.showMessage(2131886151);
                return;
            }
            create_folder.dismiss();
            if (newFolder.mkdir()) {
                MainActivity.sessionStore.showCheckmark();
                refreshCurrentList();
            } else MainActivity.sessionStore.showLongMessage(2131886290);
        });
        create_folder.show();
    }

    /**
     * Each category filter marks its tab through selectCategory, sets the MIME prefix the adapter
     * matches and reloads. The reload runs even when the tab was already active.
     */
    private void filterVideos() {
        selectCategory(binding.videoIndicator, binding.videoTab);
        mimeFilter = "video/";
        refreshCurrentList();
    }

    private void filterAllFiles() {
        selectCategory(binding.allIndicator, binding.allTab);
        mimeFilter = "";
        refreshCurrentList();
    }

    /**
     * Two-option dialog for hidden entries. Only the confirm listener reads the choice: showHidden
     * and the stored Settings value both take enableView's checked state, and the list is not
     * reloaded here.
     */
    final void showViewSettings(){
        RadioItemGroup selectionGroup = new RadioItemGroup(this, 2131886614, 100);
        RadioButton enableView = selectionGroup.getOption(0);
        enableView.setText(2131886533);
        CompoundButton disabledView = selectionGroup.addOptionRes(2131886532);

        // Only the false case pre-checks an option here.
        if(!showHidden)
            disabledView.setChecked(true);

        DialogItemView dialogItemView = new DialogItemView(this, null);
        dialogItemView.setClickListeners(v -> {
            dialogItemView.dismiss();
            showHidden = enableView.isChecked();
            Settings.setInApp(enableView.isChecked());
        }, v -> dialogItemView.dismiss());
        dialogItemView.setCustomView(selectionGroup);

        dialogItemView.show();
    }

    private void filterAudio() {
        selectCategory(binding.audioIndicator, binding.audioTab);
        mimeFilter = "audio/";
        refreshCurrentList();
    }

    /**
     * Walks the pending move batch, so it requires selectedItems to be non-null.
     */
    private void setAllSelected(boolean select){
        for(int i = 0; i < selectedItems.size(); i++)
            selectedItems.get(i).setSelected(select);
    }
    /**
     * Reloads currentDir. Normal mode opens it with the current filter and sort. Upload mode calls
     * beginScan on the main thread and then runs scanFiltered with the requested MIME types on the
     * executor.
     */
    private void refreshList() {
        if(!uploadMode) fileAdapter.openFolder(currentDir, mimeFilter, sortOrder);
        else{
            fileAdapter.beginScan();
            RequestHeaderCache.executor.execute(() -> fileAdapter.scanFiltered(currentDir, mimeTypes));
        }
    }

    /**
     * Builds a folder row for navigateUp's volume list. The child count stays unset when listFiles
     * returns null, which happens for a non-directory or on an I/O error.
     */
    private DownloadRow createFileItem(File file, String name) {
        DownloadRow item = new DownloadRow();
        item.setDirectory(true);
        item.setName(name);
        item.setPath(file.getAbsolutePath());
        File[] files = file.listFiles();
        if (files != null)
            item.setChildCount(files.length);
        return item;
    }

    /**
     * Paints both system bars black and turns off their light appearance so that the bar icons are
     * drawn for a dark background.
     */
    @SuppressLint("InlinedApi")
    public static void setSystemBarsDark(Window window) {
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    private void filterApplications() {
        selectCategory(binding.appIndicator, binding.appTab);
        mimeFilter = "application/";
        refreshCurrentList();
    }

    private void filterText() {
        selectCategory(binding.textIndicator, binding.textTab);
        mimeFilter = "text/";
        refreshCurrentList();
    }

    /**
     * Opens the adapter's menu for the selected rows, anchored at the clicked view; an empty
     * selection shows a message instead.
     */
    private void shareSelected(View v){
        ArrayList<DownloadRow> list = fileAdapter.getSelectedItems();
        if(list.isEmpty()) MainActivity.sessionStore.showMessage(2131886364);
        else fileAdapter.showMenu(list,v);
    }
    /**
     * Steps to the parent when the parent can be listed and GeneralUtils.countChar finds more than
     * one '/' in the current path. It pushes the old path so that back returns there. Otherwise,
     * if external volumes exist, it replaces the list with a root view labelled "/" that holds a
     * Device entry and one entry per readable volume. currentDir is left unchanged in that case.
     */
    private void navigateUp() {
        File parentDir = currentDir.getParentFile();
        if (parentDir != null && parentDir.listFiles() != null) {
            String currentPath = currentDir.getAbsolutePath();
            if(GeneralUtils.countChar(currentPath,'/') > 1) {
                pathStack.add(currentPath);
                currentDir = parentDir;
                refreshList();
                updatePathLabel();
                return;
            }
        }
        final String[] volumePaths = StorageVolumes.getExternalVolumePaths(this);
        if(volumePaths.length > 0){
            binding.pathLabel.setText(String.format("%s", "/"));
            int prevLength = fileAdapter.getItemCount();
            fileAdapter.clearItems();
            // The removal is announced with the old count before the new rows are added and
            // announced from 0; for example, 12 rows go out and then Device plus two volumes come
            // in as 3.
            fileAdapter.notifyItemRangeRemoved(0,prevLength);
            // deviceRoot is captured once, from whatever currentDir is at that moment, and reused
            // on later trips.
            if(deviceRoot == null)
                deviceRoot = new File(currentDir, "");
            fileAdapter.addItem(createFileItem(deviceRoot, "Device"));
            for (String volumePath : volumePaths) {
                File storageDir = new File(volumePath);
                if (storageDir.exists() && storageDir.canRead())
                    fileAdapter.addItem(createFileItem(storageDir, storageDir.getName()));
            }
            fileAdapter.notifyItemRangeInserted(0, fileAdapter.getItemCount());
        }
    }

    /**
     * Recursively sums file lengths, descending into subfolders. When listFiles returns null it
     * falls back to directory.length(). Both callers run it on the executor because deep trees can
     * take a while.
     */
    private long folderSize(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            long length = 0;
            for (File file : files)
                if (file.isFile()) length += file.length();
                else length += folderSize(file);
            return length;
        } else {
            return directory.length();
        }
    }

    /**
     * Puts a zero-width space after every character except the last, which gives text views break
     * points inside long paths and URLs. For example, "abc" becomes a, ZWSP, b, ZWSP, c, five
     * characters in all. For empty input the trailing delete is skipped.
     */
    public static String insertZeroWidthSpaces(String original) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < original.length(); i++) {
            sb.append(original.charAt(i));
            sb.append("\u200B");
        }
        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Starts a move batch. The selected rows are captured in selectedItems and stay marked while
     * the adapter leaves selection mode, so the user can browse to a destination folder.
     * actionButton's new listener undoes the batch. moveButton's new listener moves every captured
     * entry into currentDir on the executor. With nothing selected, the method shows a message and
     * leaves selectedItems null.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void enterSelectionMode() {
        binding.fab.setVisibility(View.INVISIBLE);
        selectedItems = fileAdapter.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            setAllSelected(true);
            // The adapter leaves selection mode while each captured row keeps its own selected
            // flag from setAllSelected(true).
            fileAdapter.setSelectionMode(false);
            fileAdapter.notifyDataSetChanged();
            binding.infoButton.setVisibility(View.INVISIBLE);
            binding.selectionBar.setVisibility(View.INVISIBLE);

            final View copyButton = binding.pasteButton;
            final View cutButton = binding.cutButton;
            copyButton.setAlpha(0.4f);
            cutButton.setAlpha(0.4f);
            binding.selectButtonOne.setAlpha(0.4f);
            binding.selectButtonTwo.setAlpha(0.4f);
            final View cancelBackground = binding.cancelBackground;
            cancelBackground.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.last));
            final TextView cancelLabel = binding.cancelLabel;
            cancelLabel.setText(android.R.string.cancel);
            final View pasteButton = binding.pasteButton;
            pasteButton.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130968855));
            final TextView pasteLabel = binding.pasteLabel;
            pasteLabel.setText(android.R.string.paste);
            binding.actionButton.setOnClickListener(v -> {
                // Order matters here: the flags are cleared while selectedItems still points at
                // the batch, and only after that is the field set to null.
                setAllSelected(false);
                exitSelectionMode();
                selectedItems = null;
                binding.infoButton.setVisibility(View.GONE);
                binding.selectionBar.setVisibility(View.GONE);
                cancelBackground.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130969426));
                cancelLabel.setText(2131886626);
                pasteButton.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130969631));
                pasteLabel.setText(2131886240);
                copyButton.setAlpha(1f);
                cutButton.setAlpha(1f);
                binding.selectButtonOne.setAlpha(1f);
                binding.selectButtonTwo.setAlpha(1f);
                binding.fab.setVisibility(View.VISIBLE);
                // Restores routing through onClick, so the next moveButton click starts a new
                // batch instead of moving again.
                binding.actionButton.setOnClickListener(LockerActivity.this);
                binding.moveButton.setOnClickListener(LockerActivity.this);
            });

            // The loop stops at the first entry that throws, and the entries before it have
            // already moved. Message 5 reports the failure, and message 6 follows in both cases,
            // clicking actionButton to end the batch and reloading the list.
            binding.moveButton.setOnClickListener(v -> RequestHeaderCache.executor.execute(() -> {
                try {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        DownloadRow entry = selectedItems.get(i);
                        File source = new File(entry.getPath());
                        File target = new File(currentDir, source.getName());
                        moveFile(source, target);
                    }
                } catch (RuntimeException e) {
                    uiHandler.sendEmptyMessage(5);
                }
                uiHandler.sendEmptyMessage(6);
            }));
        } else {
            selectedItems = null;
            MainActivity.sessionStore.showLongMessage(2131886528);
        }
    }

    /**
     * Moves a file by renaming it. A folder is moved by moving each child into the same-named
     * target and then deleting the emptied source; an empty folder only gets its target created.
     * Every failed step throws RuntimeException. For example, moving /d/A with x.txt into /e makes
     * /e/A with mkdirs and renames the file to /e/A/x.txt, and both paths are passed to
     * DownloadFile.scanFile.
     */
    private void moveFile(File source, File target) {
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (children != null && children.length > 0)
                for (File child : children) moveFile(child, new File(target, child.getName()));
            else if (!target.exists() && !target.mkdir())
                throw new RuntimeException();
            if (!source.delete())
                throw new RuntimeException();
        } else {
            File targetParent = target.getParentFile();
            if (targetParent != null && !targetParent.exists())
                if (!targetParent.mkdirs())
                    throw new RuntimeException();
            if(source.renameTo(target)) {
                DownloadFile.scanFile(this,source);
                DownloadFile.scanFile(this,target);
            } else throw new RuntimeException();
        }
    }

    /**
     * Removes only the first row whose fileAdapter.getDownloadId(i) equals arg1.
     */
    private void handleRemoveMessage(Message message) {
        int itemCount = fileAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            int downloadId = fileAdapter.getDownloadId(i);
            if (downloadId == message.arg1) {
                DownloadRow item = fileAdapter.getItem(i);
                // When getItem returns null at the matching position, nothing is removed and the
                // search still stops there.
                if (item != null)
                    fileAdapter.removeItem(item);
                return;
            }
        }
    }

    /**
     * Finds the first row whose download id equals arg1 and clears its status text. When arg2 is 0
     * it also clears the progress, marks the download item queued and re-arms the thumbnail of a
     * previewable row that has none. The byte count comes from the "byteCompleted" entry of the
     * Bundle in obj, with 0 as the default.
     */
    private void handleCompleteMessage(Message message){
        int itemCount = fileAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if(fileAdapter.getDownloadId(i) == message.arg1){
                DownloadRow item = fileAdapter.getItem(i);
                if(item != null){
                    item.setStatusText(null);
                    if(message.arg2 == 0){
                        item.setProgress(null);
                        item.getDownloadItem().setQueued(true);
                        if(item.isPreviewable() && item.getThumbnail() == null) item.setThumbnailLoaded(false);
                    }
                    Bundle bundle = (Bundle) message.obj;
                    item.setDownloadedBytes(bundle.getLong("byteCompleted", 0));
                    fileAdapter.notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * Target of service message 3. Unlike refreshCurrentList, it ignores any search and upload
     * mode and opens currentDir with the current filter and sort.
     */
    private void reloadCurrentDir(){
        fileAdapter.openFolder(currentDir, mimeFilter, sortOrder);
    }

    /**
     * Updates the first row whose download id equals arg1 from the DownloadInfo stored under
     * "update", copying its count, title and total bytes into the row's progress, status text and
     * downloaded bytes. A missing info ends the search without changes.
     */
    private void handleUpdateMessage(Message message) {
        int itemCount = fileAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (fileAdapter.getDownloadId(i) != message.arg1) continue;
            Bundle bundle = (Bundle) message.obj;
            DownloadInfo info = (DownloadInfo) bundle.getSerializable("update");
            if (info == null) break;
            DownloadRow item = fileAdapter.getItem(i);
            if (item != null) {
                item.setProgress(info.getCount());
                item.setStatusText(info.getTitle());
                item.setDownloadedBytes(info.getTotalBytes());
                if(item.isPreviewable() && item.getThumbnail() == null) item.setThumbnailLoaded(false);
                fileAdapter.notifyItemChanged(i);
            }
            return;
        }
    }

    /**
     * Opens the downloads list in list layout. When MIME types are given, it clicks the category
     * button that matches the first type's prefix, and that click reloads through onClick; for
     * example, "video/mp4" opens the video tab. No branch checks "text/", so a text type lands on
     * the all tab.
     */
    private void openInitialCategory() {
        fileAdapter = new DownloadListAdapter(this);
        setupRecyclerView(false);
        if (mimeTypes == null) {
            binding.allButton.setBackgroundResource(2131099706);
            fileAdapter.openFolder(rootDir, mimeFilter, 0);
        } else if (mimeTypes[0].startsWith("image/")) {
            binding.imageButton.performClick();
        } else if (mimeTypes[0].startsWith("video/")) {
            binding.videoButton.performClick();
        } else if (mimeTypes[0].startsWith("audio/")) {
            binding.audioButton.performClick();
        } else if (mimeTypes[0].startsWith("application/")) {
            binding.appButton.performClick();
        } else {
            binding.allButton.performClick();
        }
    }

    /**
     * Offers four sort entries whose ids 0 to 3 become sortOrder directly. The label shows the
     * picked entry, and the list reloads even when the current order is picked again.
     */
    private void showSortDialog() {
        MenuAdapter sortMenu = new MenuAdapter(this);
        sortMenu.addItem(0,0 , 2131886434);
        sortMenu.addItem(1,1 , 2131886585);
        sortMenu.addItem(2, 2,2131886494);
        sortMenu.addItem(3,3,2131886631);
        sortMenu.showCheckIcon(0, sortOrder);
        sortMenu.setOnItemClickListener((menu, item) -> {
            menu.dismiss();
            int order = item.getItemId();
            switch (order) {
                case 0:{
                    binding.sortText.setText(2131886434);
                    break;
                }
                case 1:{
                    binding.sortText.setText(2131886585);
                    break;
                }
                case 2:{
                    binding.sortText.setText(2131886494);
                    break;
                }
                case 3:{
                    binding.sortText.setText(2131886631);
                    break;
                }
            }
            sortOrder = order;
            refreshCurrentList();
        });
        sortMenu.show(binding.sortButton);
    }

    private void filterImages() {
        selectCategory(binding.imageIndicator, binding.imageTab);
        mimeFilter = "image/";
        refreshCurrentList();
    }

    /**
     * Central reload. While a search bar is live and not dismissed, it reruns the search with the
     * current word, filter and sort; otherwise refreshList reloads currentDir, or rescans it in
     * upload mode.
     */
    final void refreshCurrentList(){
        if(searchBar == null || searchBar.isDismissed()) refreshList();
        else fileAdapter.search(searchBar.getWord(), mimeFilter, sortOrder);
    }

    /**
     * Renames a row through DownloadFile, using the row's path as a URI string. The dialog
     * pre-fills the current name. The rename runs on the executor; on success it updates the row,
     * posts message 4 to redraw it, writes the changes to the download database when the row has a
     * download item, and scans both the old and the new location.
     */
    public void showRenameDialog(DownloadRow downloadRow) {
        InputItemView enter_name = new InputItemView(this);
        EditText fileName = enter_name.createInputField(10, 1024);
        fileName.setHint(2131886518);
        fileName.requestFocus();
        enter_name.setCustomView(fileName);
        enter_name.setupEnterAction(fileName);
        String uriString = downloadRow.getPath();
        Uri contentUri = Uri.parse(uriString);
        DownloadFile file = new DownloadFile(this, uriString);
        file.setUri(contentUri);
        String originalFileName = file.getName();
        // A null name stops before the dialog is shown and reports an error.
        if(originalFileName == null){
            MainActivity.sessionStore.showLongMessage(2131886290);
            return;
        }
        fileName.setText(originalFileName);
        String extension = "." + downloadRow.getExtension();
        // Selects the name without its extension; for "clip.mp4" with extension "mp4", indexOf
        // gives 4, so "clip" is selected.
        if (originalFileName.endsWith(extension))
            fileName.setSelection(0, originalFileName.indexOf(extension));

        enter_name.setSecondClickListener(v -> {
            String input = fileName.getText().toString().replace("/", "");
            if(input.isEmpty()){
                MainActivity.sessionStore.showLongMessage(2131886518);
                return;
            }
            enter_name.dismiss();
            // An unchanged name closes the dialog and starts no work.
            if(input.equals(originalFileName)) return;
            RequestHeaderCache.executor.execute(() -> {
                String oldPath = file.getPath();
                if (file.getUri() != null) {
                    // Index 0 of the result is used as the new file name and index 1 as the new
                    // path or URI. A null result, or a file without a URI, falls through to
                    // message 5.
                    String[] newPath = file.rename(contentUri, input);
                    if (newPath != null) {
                        String[] titleExt = GeneralUtils.splitExtension(newPath[0]);
                        downloadRow.setPath(newPath[1]);
                        downloadRow.setName(titleExt[0]);
                        downloadRow.setExtension(titleExt[1]);
                        downloadRow.setPreviewUrl(null);
                        downloadRow.setThumbnailLoaded(false);
                        downloadRow.setPreviewable(DownloadListAdapter.isPreviewable(downloadRow.getMimeType(), downloadRow.getExtension()));
                        uiHandler.obtainMessage(4, downloadRow).sendToTarget();
                        DownloadItem downloadItem = downloadRow.getDownloadItem();
                        if(downloadItem != null) {
                            downloadItem.setFileName(newPath[0]);
                            downloadItem.setMimeType(downloadRow.getExtension());
                            downloadItem.setUrl(downloadRow.getPath());
                            // The local path field carries the MIME type only for the
                            // updateDownload call and is cleared right after it.
                            downloadItem.setLocalPath(downloadRow.getMimeType());
                            taskManager.updateDownload(downloadItem);
                            downloadItem.setLocalPath(null);
                        }
                        if(oldPath != null)
                            DownloadFile.scanPath(this, oldPath);
                        // For MediaStore files the new URI is resolved back to a file-system path
                        // before scanning, and requireNonNull throws inside the task if that
                        // lookup returns null.
                        if(file.isMediaStore()) {
                            oldPath = MediaStoreFile.resolvePath(getContentResolver(), Uri.parse(newPath[1]));
                            Objects.requireNonNull(oldPath);
                            DownloadFile.scanPath(this, oldPath);
                        }
                        else DownloadFile.scanPath(this, newPath[1]);
                        return;
                    }
                }
                uiHandler.sendEmptyMessage(5);
            });
        });
        enter_name.show();
    }

    /**
     * The grid layout always gets a new three-column GridLayoutManager with 2 dp spacing, after
     * every decoration is removed so spacing does not stack. The list layout replaces the manager
     * only when the current one is a grid or absent, so repeated list calls keep the existing
     * LinearLayoutManager, its scroll position and its divider.
     */
    private void applyLayoutManager(boolean grid) {
        RecyclerView.LayoutManager currentLayoutManager = recyclerView.getLayoutManager();
        if (grid) {
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration(Settings.dpToPx(2.0f)));
        } else {
            if (currentLayoutManager instanceof GridLayoutManager || currentLayoutManager == null) {
                while (recyclerView.getItemDecorationCount() > 0) {
                    recyclerView.removeItemDecorationAt(0);
                }
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            }
        }
    }

    /**
     * Each call creates a new FindBarView whose callback searches the current fileAdapter with the
     * filter and sort of that moment. During selection, toolbar scrolling is turned off.
     */
    private void showSearchBar() {
        searchBar = new FindBarView(this, binding.findBarContainer);
        searchBar.setCallback(word -> fileAdapter.search(word, mimeFilter, sortOrder));
        searchBar.show(Settings.dpToPx(55));
        searchBar.showKeyboard(inputMethodManager);
        if(fileAdapter.isSelectionMode())
            searchBar.setToolbarScroll_ON(false);
    }

    /**
     * Callers pass an indicator first and its tab second. The method acts only when that indicator
     * is invisible: it hides all six indicators, shows the given one, dims all six tabs to 0.4 and
     * restores the given tab to full opacity.
     */
    private void selectCategory(View activeTab, View indicatorToNull){
        if(activeTab.getVisibility() == View.INVISIBLE){
            binding.videoIndicator.setVisibility(View.INVISIBLE);
            binding.allIndicator.setVisibility(View.INVISIBLE);
            binding.imageIndicator.setVisibility(View.INVISIBLE);
            binding.textIndicator.setVisibility(View.INVISIBLE);
            binding.appIndicator.setVisibility(View.INVISIBLE);
            binding.audioIndicator.setVisibility(View.INVISIBLE);

            activeTab.setVisibility(View.VISIBLE);
            binding.allTab.setAlpha(0.4f);
            binding.imageTab.setAlpha(0.4f);
            binding.videoTab.setAlpha(0.4f);
            binding.audioTab.setAlpha(0.4f);
            binding.appTab.setAlpha(0.4f);
            binding.textTab.setAlpha(0.4f);
            indicatorToNull.setAlpha(1f);
        }
    }

    /**
     * Shows currentDir with a trailing slash and replaces a leading /storage/emulated/0 with
     * Device, so /storage/emulated/0/Download becomes Device/Download/.
     */
    private void updatePathLabel() {
        String path = currentDir.getAbsolutePath();
        String displayPath = path.replaceAll("^/storage/emulated/0", "Device");
        binding.pathLabel.setText(String.format("%s/", displayPath));
    }

    private void updateProgressText(int currentPosition, int lastVisiblePosition) {
        searchBar.setNowText(currentPosition);
        searchBar.setTotalText(lastVisiblePosition);
    }
    /**
     * Shares the selected rows through ShareMenu; an empty selection shows a message instead.
     */
    private void showShareSheet(){
        ArrayList<DownloadRow> downloadRows = fileAdapter.getSelectedItems();
        if(downloadRows.isEmpty()) MainActivity.sessionStore.showMessage(2131886628);
        else new ShareMenu(this).shareFiles(downloadRows);
    }
    /**
     * Turns search-bar toolbar scrolling back on in every case. The rest runs only while the
     * selection toolbar is visible, so a second call changes nothing else. The restored scroll
     * flags undo the 0 set in onItemLongClick and setupUploadMode.
     */
    public void exitSelectionMode() {
        if(searchBar != null)
            searchBar.setToolbarScroll_ON(true);
        if (binding.selectionToolbar.getVisibility() == View.VISIBLE){
            binding.selectionToolbar.setVisibility(View.GONE);
            binding.selectButtonOne.setVisibility(View.GONE);
            binding.selectButtonTwo.setVisibility(View.GONE);
            binding.selectionBar.setVisibility(View.GONE);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)
                binding.toolbar.getLayoutParams();
            layoutParams.setScrollFlags(21);
            binding.toolbar.setLayoutParams(layoutParams);
            fileAdapter.setSelectionMode(false);
        }
    }
    /**
     * Sends message 5 with the download id in arg1 to the service's handler; it does nothing while
     * downloadService is null.
     */
    public void cancelDownload(int downloadId) {
        if (downloadService != null) {
            Message msg = downloadService.getHandler().obtainMessage(5);
            msg.arg1 = downloadId;
            msg.sendToTarget();
        }
    }
    /**
     * Fills the detail popup for one row. A row with a positive size gets its date, size and path,
     * with content: URIs resolved through MediaStoreFile and /storage/emulated/0 trimmed. Other
     * rows hide the path fields: a content: URI takes its date from the database and shows 0
     * against the total bytes, while a file path gets its size from folderSize on the executor.
     * For a selectable adapter, a non-empty referrer is shown underlined and reopens that page in
     * MainActivity.
     */
    public void showFileInfo(DownloadRow downloadRow){
        PopupOverlay file_info = new PopupOverlay(this);
        ScrollDetailBinding scrollBinding = ScrollDetailBinding.inflate(getLayoutInflater());
        file_info.setContent(scrollBinding.getRoot());
        TextView sizeView = scrollBinding.valueThree;
        TextView dateView = scrollBinding.valueFive;
        TextView placeView = scrollBinding.firstText;
        if(!downloadRow.getExtension().isEmpty()) {
            String fullFileName = downloadRow.getName() +"." + downloadRow.getExtension();
            scrollBinding.titleText.setText(fullFileName);
        } else scrollBinding.titleText.setText(downloadRow.getName());
        long fileLength = downloadRow.getSize();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd a h:mm", LocaleUtils.locale);
        String path = downloadRow.getPath();
        if(fileLength > 0) {
            if(path.startsWith("content:")) {
                Uri uri = Uri.parse(path);
                path = MediaStoreFile.resolvePath(getContentResolver(), uri);
                Date date = new Date(MediaStoreFile.getLastModified(this, uri));
                dateView.setText(dateFormat.format(date));
            } else {
                File file = new File(path);
                Date date = new Date(file.lastModified());
                dateView.setText(dateFormat.format(date));
            }
            sizeView.setText(MainActivity.sessionStore.formatSize(fileLength));
            if(path != null) scrollBinding.valueOne.setText(insertZeroWidthSpaces(path.replaceAll("^/storage/emulated/0", "")));
        }
        else {
            ((ConstraintLayout.LayoutParams) dateView.getLayoutParams()).goneBottomMargin = 0;
            scrollBinding.valueTwo.setVisibility(View.GONE);
            scrollBinding.valueOne.setVisibility(View.GONE);
            scrollBinding.valueSix.setText(2131886232);
            dateView.setPadding(0,0,0, Settings.dpToPx(30));
            if(path.startsWith("content:")) {
                Date date = new Date(taskManager.getDownloadDay(downloadRow.getDownloadId()));
                dateView.setText(dateFormat.format(date));
                sizeView.setText(String.format("%s / %s", MainActivity.sessionStore.formatSize(0), MainActivity.sessionStore.formatSize(downloadRow.getTotalBytes())));
            } else {
                File file = new File(path);
                Date date = new Date(file.lastModified());
                dateView.setText(dateFormat.format(date));
                RequestHeaderCache.executor.execute(() -> {
                    String detailedSize = MainActivity.sessionStore.formatSize(folderSize(file));
                    uiHandler.post(() -> sizeView.setText(String.format("%s", detailedSize)));
                });
            }
        }
        if(fileAdapter.isSelectable()) {
            String referer = taskManager.getAuthor(downloadRow.getDownloadId());
            if (referer != null && !referer.isEmpty()) {
                String displayReferer = insertZeroWidthSpaces(WebTabFragment.decodeUrl(referer));
                SpannableString content = new SpannableString(displayReferer);
                content.setSpan(new UnderlineSpan(), 0, displayReferer.length(), 0);
                placeView.setText(content);
                // Sets MainActivity.fromLocker before opening the referrer in MainActivity by
                // class name, then finishes this screen.
                placeView.setOnClickListener(v -> {
                    MainActivity.fromLocker = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClassName(getPackageName(), MainActivity.class.getName());
                    intent.setData(Uri.parse(referer));
                    startActivity(intent);
                    finish();
                });
                placeView.setVisibility(View.VISIBLE);
                scrollBinding.secondText.setVisibility(View.VISIBLE);
            }
        }
        scrollBinding.textValue.setOnClickListener(v -> file_info.dismiss());
        file_info.show();
    }
    /**
     * An empty list shows a message and a single row delegates to showFileInfo. More rows get a
     * summary with the count in the title and a total size computed on the executor, using
     * folderSize for folders and getSize for files; for example, a 2 MB file plus a folder holding
     * 3 MB shows 5 MB.
     */
    public void showMultiFileInfo(ArrayList<DownloadRow> downloadRows){
        if(downloadRows.isEmpty()){
            MainActivity.sessionStore.showLongMessage(2131886528);
            return;
        }
        if(downloadRows.size() == 1){
            showFileInfo(downloadRows.get(0));
            return;
        }
        PopupOverlay multi_info = new PopupOverlay(this);
        ScrollDetailBinding scrollBinding = ScrollDetailBinding.inflate(getLayoutInflater());
        multi_info.setContent(scrollBinding.getRoot());
        multi_info.setCancelable(true);
        scrollBinding.valueOne.setVisibility(View.GONE);
        scrollBinding.valueFive.setVisibility(View.GONE);
        scrollBinding.valueThree.setPadding(0,0,0, Settings.dpToPx(10));
        scrollBinding.valueTwo.setVisibility(View.GONE);
        scrollBinding.valueSix.setVisibility(View.GONE);
        scrollBinding.titleText.setText(String.format(LocaleUtils.locale, "%s %d", getString(2131886363), downloadRows.size()));
        RequestHeaderCache.executor.execute(() -> {
            long lengthSum = 0;
            for(int i = 0; i < downloadRows.size(); i++){
                DownloadRow row = downloadRows.get(i);
                if(row.isDirectory()) lengthSum += folderSize(new File(row.getPath()));
                else lengthSum += row.getSize();
            }
            String totalSize = MainActivity.sessionStore.formatSize(lengthSum);
            uiHandler.post(() -> scrollBinding.valueThree.setText(totalSize));
        });
        scrollBinding.textValue.setOnClickListener(v -> multi_info.dismiss());
        multi_info.show();
    }
    public int getSortOrder() {
        return sortOrder;
    }
    public String getMimeFilter() {
        return mimeFilter;
    }
    public AppUtils getSettings() {
        return MainActivity.sessionStore;
    }
    public ProgressBar getProgressBar() {
        return binding.progressBar;
    }
    /**
     * Returns the empty string when no search bar exists.
     */
    public String getSearchWord() {
        if(searchBar != null)
            return searchBar.getWord();
        return "";
    }
    /**
     * Stays null until the service has connected.
     */
    public Handler getDownloadHandler() {
        if (downloadService != null)
            return downloadService.getHandler();
        return null;
    }
    /**
     * Opens the image viewer over every previewable row, starting at the tapped one, and returns
     * at once while a viewer is showing. The viewer index counts previewable rows only: with rows
     * doc, img1 and img2 and img2 tapped, the index is 1. A tapped row that is not previewable
     * leaves the index at 0.
     */
    public void showItemActions(int position){
        if(actionMenu != null && actionMenu.isShown())
            return;
        actionMenu = new ImageViewerController(this, 0);
        RequestHeaderCache.executor.execute(() -> {
            DownloadRow item = fileAdapter.getItem(position);
            ArrayList<DownloadRow> imageList = new ArrayList<>();
            ArrayList<DownloadRow> items = fileAdapter.getAllItems();
            int count = 0, itemIndex = 0;
            for(int i = 0; i < items.size(); i++){
                DownloadRow row = items.get(i);
                if(row.isPreviewable()) {
                    if(item == row) itemIndex = count;
                    imageList.add(row);
                    count++;
                }
            }
            int finalItemIndex = itemIndex;
            uiHandler.post(() -> {
                actionMenu.setFirstAction(imageItem -> {
                    ArrayList<DownloadRow> row = new ArrayList<>();
                    row.add(imageItem);
                    fileAdapter.showMenu(row, actionMenu.getToggleButton());
                }, true);
                actionMenu.setSecondAction(imageItem -> new ShareMenu(LockerActivity.this).shareFile(imageItem));
                actionMenu.setFourthAction(imageItem -> new ShareMenu(LockerActivity.this).openFile(imageItem));
                actionMenu.setThirdAction(imageItem -> {
                    LensUploader lensUploader = new LensUploader(LockerActivity.this);
                    lensUploader.postLoading();
                    lensUploader.uploadImageAsync(imageItem);
                });
                actionMenu.setItems(glideManager, imageList);
                actionMenu.setCurrentItem(finalItemIndex);
                // Closing the viewer also ends any selection.
                actionMenu.setDismissListener(this::exitSelectionMode);
                actionMenu.show();
            });
        });
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    /**
     * In selection mode a tap toggles the row, except that folders still open in upload mode. In
     * single-pick upload mode, tapping a different row first clears the other selection, so at
     * most one row stays selected. A folder tap pushes currentDir onto pathStack before
     * descending, and a file tap opens the file.
     */
    @Override
    public void onItemClick(View view, int position) {
        DownloadRow row = fileAdapter.getItem(position);
        if(row == null)
            return;
        if(fileAdapter.isSelectionMode() && (!uploadMode || !row.isDirectory())){
            if(uploadMode && !multipleAllowed && fileAdapter.getSelectedItems().size() == 1 && !fileAdapter.getSelectedItems().get(0).equals(row))
                fileAdapter.clearOtherSelections(true);
            fileAdapter.toggleSelection(position);
            fileAdapter.notifyItemChanged(position);
        }else if (row.isDirectory()) {
            pathStack.add(currentDir.getAbsolutePath());
            currentDir = new File(row.getPath());
            if(!uploadMode)
                fileAdapter.openFolder(currentDir, mimeFilter, sortOrder);
            else{
                fileAdapter.beginScan();
                RequestHeaderCache.executor.execute(() -> fileAdapter.scanFiltered(currentDir, mimeTypes));
            }
            updatePathLabel();
        } else fileAdapter.openItem(position, showHidden, false);
    }
    /**
     * Applies GeneralUtils.applyTypefaceToTextViews after attaching the layout. It reads binding,
     * so binding must be assigned before setContentView is called, as onCreate does.
     */
    @Override
    public void setContentView(View view){
        super.setContentView(view);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
    }

    /**
     * Does nothing in upload mode. Otherwise it pins the app bar open with scroll flags 0, shows
     * the selection toolbar plus the extra controls for a non-selectable adapter, turns selection
     * mode on and toggles the pressed row.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        if(uploadMode) return true;
        FindBarView searchBar = this.searchBar;
        if(searchBar != null)
            searchBar.setToolbarScroll_ON(false);
        binding.appBar.setExpanded(true);
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)
                binding.toolbar.getLayoutParams();
        layoutParams.setScrollFlags(0);
        binding.toolbar.setLayoutParams(layoutParams);
        if(!fileAdapter.isSelectable()){
            binding.selectButtonOne.setVisibility(View.VISIBLE);
            binding.selectButtonTwo.setVisibility(View.VISIBLE);
            binding.selectionBar.setVisibility(View.VISIBLE);
        }
        binding.selectionToolbar.setVisibility(View.VISIBLE);
        fileAdapter.setSelectionMode(true);
        fileAdapter.toggleSelection(position);
        fileAdapter.notifyItemChanged(position);
        return true;
    }

    public boolean isUploadMode() {
        return uploadMode;
    }

    /**
     * cancelButton runs showShareSheet and actionButton runs shareSelected. While a move batch is
     * pending, actionButton and moveButton are routed to enterSelectionMode's listeners instead of
     * here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The ids are those of the views this activity registers as click targets.
        if(id == R.id.backArrow) onBackPressed();
        else if(id == R.id.allButton) filterAllFiles();
        else if(id == R.id.imageButton) filterImages();
        else if(id == R.id.videoButton) filterVideos();
        else if(id == R.id.audioButton) filterAudio();
        else if(id == R.id.appButton) filterApplications();
        else if(id == R.id.textButton) filterText();
        else if(id == R.id.cancelButton) showShareSheet();
        else if(id == R.id.actionButton) shareSelected(v);
        else if(id == R.id.moveButton) enterSelectionMode();
        else if(id == R.id.menuButton) showOptionsMenu();
        else if(id == R.id.fab) showSearchBar();
        else if(id == R.id.closeButton) openFileManager();
        else if(id == R.id.selectionBar) navigateUp();
        else if(id == R.id.sortButton) showSortDialog();
        else if(id == R.id.infoButton) showMultiFileInfo(fileAdapter.getSelectedItems());
    }

    /**
     * The order of steps matters: the theme is chosen before super.onCreate and inflation so the
     * views pick it up, and binding is set before setContentView because the override reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When Settings is not initialised, the whole task is closed and the process exits.
        if (!Settings.isInitialized()) {
            finishAffinity();
            System.exit(0);
            return;
        }
        // The first activity to run creates the shared AppUtils and the theme mode. Otherwise the
        // existing store is pointed at this activity, and its previous context is kept in
        // appContext for onDestroy to restore.
        if (MainActivity.sessionStore == null) {
            MainActivity.sessionStore = new AppUtils(this);
            Settings.mode = Settings.getThemeBase();
            if (Settings.mode == 0)
                Settings.mode = PageTools.getThemeMode(getResources());
            int flag = Settings.getDarkMode();
            final int NightBit = 0x80;
            // Bit 0x80 gates forced dark, which turns on only when another bit is also set: 0x81
            // turns it on, while 0x80 and 0x01 leave it off.
            NightMode.setForcedDark(((flag & NightBit) == NightBit ? flag & ~NightBit : 0) != 0);
        }else{
            appContext = MainActivity.sessionStore.getContext();
            MainActivity.sessionStore.setContext(this);
        }
        // Mode 1 without active night mode selects one theme and navigation bar colour; every
        // other case uses the other theme with black system bars.
        if (!NightMode.isNightActive() && Settings.mode == 1) {
            setTheme(2131951624);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, 2131099850));
        }else{
            setTheme(2131951838);
            setSystemBarsDark(getWindow());
        }
        super.onCreate(savedInstanceState);
        binding = LockerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars());

            // On API 30 and later the bottom padding also covers the keyboard, taking the larger
            // of the bar and IME insets; a 48 px bar with an 800 px keyboard pads 800.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets nav = insets.getInsets(
                    WindowInsetsCompat.Type.ime());

                v.setPadding(
                    bars.left,
                    bars.top,
                    bars.right,
                    Math.max(bars.bottom, nav.bottom)
                );
            } else {
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }

            return insets;
        });

        getOnBackPressedDispatcher().addCallback(backCallback);

        showHidden = Settings.isInApp();
        taskManager = new DownloadDatabase(this);
        glideManager = Glide.with(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        binding.backArrow.setOnClickListener(this);
        if(LocaleUtils.isRtl())
            binding.backArrow.setRotationY(180);
        rootDir = Settings.getDownloadDir();

        if(Settings.mode == 1 && !NightMode.isNightActive()){
            ColorFilterHelper colorHelper = new ColorFilterHelper();
            colorHelper.applyCachedFilter(binding.selectionPanel, true);
            colorHelper.applyCachedFilter(binding.allTab, true);
            colorHelper.applyCachedFilter(binding.allIndicator, true);
            colorHelper.applyCachedFilter(binding.imageTab, true);
            colorHelper.applyCachedFilter(binding.imageIndicator, true);
            colorHelper.applyCachedFilter(binding.videoTab, true);
            colorHelper.applyCachedFilter(binding.videoIndicator, true);
            colorHelper.applyCachedFilter(binding.audioTab, true);
            colorHelper.applyCachedFilter(binding.audioIndicator, true);
            colorHelper.applyCachedFilter(binding.appTab, true);
            colorHelper.applyCachedFilter(binding.appIndicator, true);
            colorHelper.applyCachedFilter(binding.textTab, true);
            colorHelper.applyCachedFilter(binding.textIndicator, true);
        }

        binding.allButton.setOnClickListener(this);
        binding.imageButton.setOnClickListener(this);
        binding.videoButton.setOnClickListener(this);
        binding.audioButton.setOnClickListener(this);
        binding.appButton.setOnClickListener(this);
        binding.textButton.setOnClickListener(this);
        binding.menuButton.setOnClickListener(this);
        binding.cancelButton.setOnClickListener(this);
        binding.fab.setOnClickListener(this);
        binding.infoButton.setOnClickListener(this);
        binding.actionButton.setOnClickListener(this);
        binding.moveButton.setOnClickListener(this);
        binding.selectionBar.setOnClickListener(this);
        binding.sortButton.setOnClickListener(this);
        Intent mIntent = getIntent();
        // MIME types may arrive as a String[] or as one String under the same extra. Either way
        // mimeTypes ends up non-null with at least one entry, which setupUploadMode and
        // openInitialCategory read at index 0.
        mimeTypes = mIntent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        if(mimeTypes == null){
            String intentTo = mIntent.getStringExtra(Intent.EXTRA_MIME_TYPES);
            mimeTypes = new String[1];
            if(intentTo != null)
                mimeTypes[0] = intentTo;
            else
                mimeTypes[0] = "";
        }
        // gridLayout is still true when the stored kind is checked below, so a match means 9 in
        // upload mode or 5 in the locker.
        uploadMode = mIntent.getBooleanExtra("upload", false);
        // The stored layout kind encodes grid/list and upload/locker; fall back to list when it doesn't match
        if(Settings.getLockerKind() != ((gridLayout ? 1 : 0) | ((uploadMode ? 8 : 4) | (gridLayout ? 0 : 2))))
                gridLayout = false;

        // Upload mode returns before openInitialCategory, so only the picker's adapter is created.
        if(uploadMode){
            setupUploadMode(mIntent);
            return;
        }
        openInitialCategory();
    }

    /**
     * Cancels adapter loading, then gives the shared store back its previous context. serviceBound
     * is checked because onStop may already have unbound the service.
     */
    @Override
    protected void onDestroy() {
        fileAdapter.cancelLoading(true);
        if(appContext != null) {
            MainActivity.sessionStore.setContext(appContext);
            appContext = null;
        }
        super.onDestroy();
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * Binds again whenever the activity resumes unbound, matching the unbind in onStop;
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!serviceBound){
            Intent intent= new Intent(this, DownloadService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound){
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * The context the shared store held before onCreate replaced it; it stays null when this
     * activity created the store.
     */
    private Context appContext;

    /**
     * The only place where loadingMore is cleared; until it is cleared, the scroll listener
     * requests no more pages.
     */
    public void setLoadingMore(boolean loading) {
        loadingMore = loading;
    }

    public void setMimeFilter(String filter) {
        mimeFilter = filter;
    }

    /**
     * Forwards an updated row to the image viewer once one has been created.
     */
    public void updateViewerItem(DownloadRow row) {
        if (actionMenu != null)
            actionMenu.updateItem(row);
    }

    /**
     * Sends message 4 with the download id in arg1 and 0 in arg2 to the service; it is ignored
     * while downloadService is null.
     */
    public void resumeDownload(int downloadId) {
        if (downloadService != null) {
            Message msg = downloadService.getHandler().obtainMessage(4);
            msg.arg1 = downloadId;
            msg.arg2 = 0;
            msg.sendToTarget();
        }
    }
}
