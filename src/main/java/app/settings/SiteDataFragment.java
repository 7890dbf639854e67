/*
 * Manages a settings page that lists categories of stored site data and opens a paged list for the
 * chosen category, with clearing per category, search, and a biometric gate on saved passwords.
 * Tapping most categories calls a show method that resets the shared RecyclerView, points the
 * single SiteAdapter at a category key and starts a loader on the RequestHeaderCache executor.
 * Loaders read one page at scrollOffset with the current query and pass the rows to appendItems,
 * which advances the offset and posts the rows to the main-thread handler for insertion. Scrolling
 * to the bottom runs the same category's loader again, while searchList resets the offset,
 * recounts matches and reloads from the top. The host must call attach before onCreateView,
 * because the activity and the views borrowed from the host come from it.
 */
package app.settings;

import app.base.BasePage;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.ui2.DialogItemView;
import app.ui2.InputItemView;
import app.ui2.LoadingOverlayHolder;

import app.shared.GeneralUtils;

import app.browser.compat.SecuritySettingsFragment;

import app.ui.ScreenHost;
import app.ui.SwipeToDismissListener;

import app.findbar.BaseSearchBar;
import app.findbar.ListSearchBar;

import touch.RecyclerTouchListener;
import app.list.SettingsAdapter;

import app.sitedata.SiteAdapter;

import adfilter.AllowListDb;

import app.data.cookies.CookieReader;

import app.bookmark.BookmarkDb;

import app.history.HistoryDatabase;

import app.history.HistoryEntry;

import ui.binding.ScrollRecyclerBinding;

import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import net.belvavio.browser.MainActivity;

/**
 * Fields such as query and scrollOffset are written on the main thread and read by loader tasks on
 * the executor, so a loader uses whatever values are current when it runs.
 */
public class SiteDataFragment extends BasePage {
    /** The lite build leaves out the history category; this build is the full one. */
    private static final boolean LITE_BUILD = false;

    /**
     * This is the host's back-bar text view, reused as this page's title; each sub-list sets its
     * own text and showCategories restores the siteData text.
     */
    private TextView title;
    private ScrollRecyclerBinding binding;
    /**
     * This is the host's image2 view, used as the button for the clear and search menu; it is
     * visible only while a sub-list is shown.
     */
    private View emptyView;
    /**
     * categoryAdapter holds the fixed category rows, while siteAdapter is one instance reused by
     * every sub-list and switched by its category key, which is why each list change clears and
     * resets it.
     */
    private SettingsAdapter categoryAdapter;
    private SiteAdapter siteAdapter;
    /**
     * Set before the view is created so that onViewCreated opens the allow list directly.
     */
    private boolean startAllowed;
    /**
     * True while a category's sub-list is showing; isClosable uses it to turn a back press into a
     * return to the category list.
     */
    private boolean inSubPage = false;
    /**
     * Row offset for the next page request. Each show method and searchList set it to 0, and
     * appendItems adds 30 for each non-empty page, so pages are fetched at 0, 30, 60 and so on.
     */
    private int scrollOffset = 0;
    private SwipeToDismissListener touchHelper;
    /**
     * Set by a successful authenticate and cleared by resetAuthTask; while true, focusing a
     * password field reveals it without a new prompt.
     */
    private boolean authenticated = false;
    /**
     * Created lazily by scheduleReauth and reused so a pending reset can be cancelled and
     * reposted; removeView also cancels it.
     */
    private Runnable resetAuthTask;

    /**
     * Holds the open search bar, or null when none is open; a non-null value changes how back
     * presses, scrolling and the search totals behave.
     */
    public BaseSearchBar actionMode;
    /**
     * Ids 0 and 1 match the items added by the emptyView click listener: 0 clears the open
     * category and 1 opens a search bar.
     */
    private final MenuAdapter.OnItemClickListener actionModeCallback = new MenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MenuAdapter m, MenuItem2 item) {
            m.dismiss();
            switch (item.getItemId()) {
                case 0:
                    showClearDialog();
                    break;
                case 1:
                    // ListSearchBar needs a MainActivity, so the cast assumes this page runs
                    // inside one; the bar's EditText is then handed to siteAdapter.
                    actionMode = new ListSearchBar((MainActivity) activity, host.getBinding().next);
                    actionMode.open(SiteDataFragment.this, null);
                    siteAdapter.setEditText(actionMode.getEditText());
                    break;
            }
        }
    };
    private SecuritySettingsFragment host;
    /**
     * Loading overlay shown while showClearAllDialog runs its clear steps.
     */
    private LoadingOverlayHolder dataManager;
    private BrowserDataCleaner storageManager;
    /**
     * Current search text, where null means no filter. Loaders read it on the executor thread, and
     * closeActionMode sets it back to null.
     */
    private String query = null;
    /**
     * Runs on the executor. It adds the sizes of the cache directory and the service worker
     * folder, skipping either if it is missing, and posts the formatted total as a what -1 message
     * so the cache row's summary changes on the main thread.
     */
    private final Runnable calcSizeTask = new Runnable() {
        @Override
        public void run() {
            File cache = activity.getCacheDir();
            long size = 0;
            if(cache.exists())
                size = storageManager.getFolderSize(cache);
            File worker = new File(storageManager.getServiceWorkerPath());
            if(worker.exists())
                size += storageManager.getFolderSize(worker);
            handler.obtainMessage(-1, MainActivity.sessionStore.formatSize(size)).sendToTarget();
        }
    };
    /**
     * Set in attach. Dialogs, menus and database lookups here all use it, so none of them may run
     * before attach.
     */
    private FragmentActivity activity;

    @Override
    public void attach(ScreenHost h) {
        super.attach(h);
        // The host must be a SecuritySettingsFragment; any other ScreenHost makes this cast throw.
        host = (SecuritySettingsFragment) h;
        activity = (FragmentActivity) h.getActivity();
    }

    @Override
    public boolean isClosable() {
        // Inside a sub-list, back never closes the page. With no search bar it returns to the
        // categories. With a bar open it clears the filter, reloads the unfiltered rows and closes
        // the bar, but inSubPage stays true, so the next back press leaves the sub-list.
        if(inSubPage) {
            if (actionMode == null) {
                inSubPage = false;
            }else {
                siteAdapter.setEditText(null);
                searchList("");
            }
            showCategories();
            return false;
        }
        return super.isClosable();
    }

    @Override
    public void onInit() {
        // calcSizeTask and every clear dialog use storageManager, so onInit must run before
        // onReady or any of those dialogs.
        dataManager = new LoadingOverlayHolder(getContext());
        storageManager = new BrowserDataCleaner(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = ScrollRecyclerBinding.inflate(inflater, container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.title);
        // title and emptyView belong to the host's layout, not to this page's binding, so the host
        // binding must already exist here.
        title = host.getBinding().textBack;
        emptyView = host.getBinding().image2;
        categoryAdapter = new SettingsAdapter(activity);
        siteAdapter = new SiteAdapter(activity);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        binding.recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        return binding.getRoot();
    }

    @Override
    public void removeView() {
        super.removeView();
        // Closing the bar and removing resetAuthTask stop either one from acting on this page's
        // views after they are released.
        GeneralUtils.releaseViewTree(binding.getRoot());
        closeActionMode();
        if (resetAuthTask != null) {
            handler.removeCallbacks(resetAuthTask);
        }
    }

    @Override
    public void onReady() {
        // The walk over the folders stays off the main thread, and its result reaches the cache
        // row through the handler.
        super.onReady();
        // 计算缓存大小
        RequestHeaderCache.executor.execute(calcSizeTask);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        title.setText(R.string.siteData);
        // Built once and shared by the popup, geo, allow and custom lists. Every row may be
        // swiped, and a dismissed row is removed through siteAdapter.removeItem.
        touchHelper = new SwipeToDismissListener(binding.recyclerView, new SwipeToDismissListener.SwipeCallback() {
                        @Override
                        public boolean canSwipe(int position) {
                            return true;
                        }
                        @Override
                        public void onDismissed(RecyclerView rv, int position) {
                            siteAdapter.removeItem(position);
                        }
                    });
        // In the full build these calls place history at row 0, cookie at row 1 and cache at row
        // 2; the handler relies on that order to find the cache row.
        if(!LITE_BUILD) addCategory(R.string.siteHis, "history");
        addCategory(R.string.cookie, "cookie");
        addCategory(R.string.cacheChk, "cache");
        addCategory(R.string.site_security_general_saved_passwords, "pw");
        addCategory(R.string.site_security_exceptions_geolocation, "geo");
        addCategory(R.string.site_security_exceptions_blocked_popups, "popup");
        addCategory(R.string.popupAllowList, "allow");
        showCategoryList();
        // The section title clears every kind of data, while the emptyView button offers clearing
        // or searching only the open category.
        binding.title.setOnClickListener((v) -> showClearAllDialog(v.getContext()));
        emptyView.setOnClickListener((v) -> {
            MenuAdapter popup = new MenuAdapter(activity);
            popup.addItem(0, 0, R.string.all_delete);
            popup.addItem(1, 1, android.R.string.search_go);
            popup.setOnItemClickListener(actionModeCallback);
            popup.showAt(v, Gravity.BOTTOM);
        });
        // This skips the category list when setStartAllowedFlag(true) was called before the view
        // was created.
        if (startAllowed) showAllowList("allow");
    }

    /**
     * query is cleared together with the bar, so later loads and clear dialogs run unfiltered;
     * with no bar open this does nothing.
     */
    private void closeActionMode() {
        if (actionMode != null) {
            query = null;
            actionMode.dismissBar();
            actionMode = null;
        }
    }

    public void setStartAllowedFlag(boolean b) {
        this.startAllowed = b;
    }

    /**
     * Runs on the main looper and applies results posted by executor tasks and callbacks. what -1
     * carries the cache size text, what 0 carries a page of rows, and any other what refreshes the
     * row at arg1 unless arg1 is negative.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == -1){
                if(categoryAdapter != null){
                    // The cache row is 2 in the full build (1, then incremented) and 1 in the lite
                    // build, which has no history row.
                    int index = 1;
                    if(!LITE_BUILD) index++;
                    categoryAdapter.getItem(index).setSummary((String) msg.obj);
                    categoryAdapter.notifyItemChanged(index);
                }
            }else if(msg.what == 0) {
                ArrayList<HistoryEntry> items = (ArrayList<HistoryEntry>) msg.obj;
                // Rows are inserted after the current end: with 30 rows shown and 30 arriving, the
                // inserted range starts at 30 and spans 30 rows.
                int start = siteAdapter.getItemCount();
                siteAdapter.addItems(items);
                siteAdapter.notifyItemRangeInserted(start, items.size());
            } else if(msg.arg1 > -1){
                siteAdapter.notifyItemChanged(msg.arg1);
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // This runs only while a search bar is open. The bar's current index becomes the last
            // visible position plus one, or 0 when nothing is visible; with rows 0 to 9 on screen
            // it becomes 10.
            if (actionMode != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int position = layoutManager.findLastVisibleItemPosition();
                    if (position < 0) {
                        position = 0;
                    } else {
                        position++;
                    }
                    actionMode.setCurrentIndex(Math.max(position, 0));
                }
            }
        }
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // The next page loads only once the list rests at its bottom edge. Geolocation is
            // not in this switch, so scrolling fetches no more rows for it.
            if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Each key maps to the loader its show method started. The popup key reads popups
                // from BookmarkDb through loadHistoryTask, and any other key loads nothing.
                Runnable r;
                switch (siteAdapter.getCategory()) {
                    case "cookie":
                        r = loadCookiesTask;
                        break;
                    case "pw":
                        r = loadPasswordsTask;
                        break;
                    case "allow":
                    case "custom":
                        r = loadPermissionsTask;
                        break;
                    case "popup":
                        r = loadHistoryTask;
                        break;
                    default:
                        r = null;
                }
                if (r != null) RequestHeaderCache.executor.execute(r);
            }
        }
    };
    /**
     * Called on the loader's thread. A null or empty page changes nothing, so the offset moves
     * only when rows arrive, and then by 30 whatever the number of rows returned.
     */
    private void appendItems (ArrayList<HistoryEntry> list) {
        if(list != null && !list.isEmpty()) {
            scrollOffset += 30;
            handler.obtainMessage(0, list).sendToTarget();
        }
    }
    /**
     * An SQLiteException from the cookie reader is swallowed, so that page appends nothing and the
     * offset stays where it was.
     */
    private final Runnable loadCookiesTask = () -> {
        try {
            appendItems(loadCookies(query, scrollOffset));
        }catch(SQLiteException ignored){}
    };
    private final Runnable loadPasswordsTask = () -> {
        // Reads saved login entries from HistoryDatabase's site rule list, using the current query
        // and offset.
        appendItems(HistoryDatabase.getInstance(getContext()).getSiteRuleList(query, scrollOffset));
    };
    private final Runnable loadHistoryTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<HistoryEntry> list = BookmarkDb.getInstance(activity).getPopups(query, scrollOffset);
            appendItems(list);
        }
    };
    /**
     * Geolocation origins come back all at once rather than by page. Each origin is kept if it
     * contains query, the kept rows are appended, and then each row's allowed state is looked up
     * separately.
     */
    private final Runnable loadGeoTask = () -> {
        GeolocationPermissions.getInstance().getOrigins((set) -> {
            ArrayList<HistoryEntry> list = new ArrayList<>();
            for(String s : set){
                if(query == null || s.contains(query))
                    list.add(new HistoryEntry(s, null));
            }
            appendItems(list);
            fillGeoPermissions(list);
        });
    };

    /**
     * Shared by the allow and custom lists; the adapter's category key selects which AllowListDb
     * entries are returned.
     */
    private final Runnable loadPermissionsTask = new Runnable() {
        @Override
        public void run() {
            AllowListDb popupHelper = AllowListDb.getInstance(activity);
            ArrayList<HistoryEntry> a = popupHelper.loadEntries(siteAdapter.getCategory(), query, scrollOffset);
            appendItems(a);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void showPasswordList(String c) {
        // Unlike the other lists, rows here have tap and long-press handling instead of swipe to
        // dismiss. A tap opens an edit dialog for the saved login, and a long press offers
        // deletion.
        inSubPage = true;
        title.setText(R.string.site_security_general_saved_passwords);
        siteAdapter.setCategory(c);
        resetListView();
        RecyclerTouchListener touches = new RecyclerTouchListener(binding.recyclerView,
                (v, position) -> {
                    HistoryEntry item = siteAdapter.getItem(position);
                    // The returned array holds the origin at index 0, the user name at 1 and the
                    // password at 2; a null result means no dialog opens.
                    String[] autofill = HistoryDatabase.getInstance(activity).getAutoFillById(item.getId());
                    if (autofill != null) {
                        InputItemView dialog = new InputItemView(activity);
                        dialog.setMessage(autofill[0]);
                        EditText email = dialog.createInputField(0, 255);
                        email.setHint(activity.getString(R.string.site_security_general_username));
                        email.setText(autofill[1]);
                        EditText password = dialog.createInputField(16, 255);
                        password.setInputType(129);
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        // Focusing the field shows the password as plain text only after
                        // authentication, and each reveal restarts the re-authentication timer. A
                        // failed prompt moves focus to the list, and losing focus restores input
                        // type 129, the value the field started with.
                        password.setOnFocusChangeListener((v2, hasFocus) -> {
                            if(hasFocus){
                                if(authenticated){
                                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                                    scheduleReauth();
                                }else
                                    authenticate((success) -> {
                                        if(success) {
                                            password.setInputType(InputType.TYPE_CLASS_TEXT);
                                            scheduleReauth();
                                        }else {
                                            binding.recyclerView.requestFocus();
                                        }
                                    });
                            }else{
                                password.setInputType(129);
                            }
                        });
                        password.setHint(activity.getString(R.string.site_security_general_password));
                        password.setText(autofill[2]);
                        dialog.addExtraView(email);
                        dialog.addExtraView(password);
                        // The edits are written back into the autofill array and saved by entry
                        // id; any exception shows the generic wrong message instead.
                        dialog.setClickListeners(v1 -> {
                            dialog.dismiss();
                            autofill[1] = email.getText().toString();
                            autofill[2] = password.getText().toString();
                            try {
                                HistoryDatabase.getInstance(activity).updateAutoFill(item.getId(), autofill);
                            } catch (Exception ignored) {
                                MainActivity.sessionStore.showMessage(R.string.wrong);
                            }
                        }, v1 -> dialog.dismiss());
                        // Only entries whose state is "0" offer deletion, both here and on long
                        // press.
                        if (item.getState().equals("0")) {
                            dialog.setExtraClickListener(
                                    (v1) -> confirmDelete(dialog, v1, item.getKey())
                            );
                        }
                        dialog.setHideTitle(true);
                        dialog.show();
                    }
                },
                (v, position) -> {
                    HistoryEntry item = siteAdapter.getItem(position);
                    if (item.getState().equals("0"))
                        confirmDelete(null, v, item.getKey());
                    // The long press is always reported as handled, even when no deletion is
                    // offered.
                    return true;
                });
        // resetListView already removed the old listeners, so this list ends up with only the
        // listeners added here.
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setOnTouchListener(touches);
        binding.recyclerView.setAdapter(siteAdapter);
        // The offset is reset before the first load so that paging starts at row 0.
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadPasswordsTask);
    }

    /**
     * Shows a BiometricPrompt whose callbacks run on the main executor. Success sets authenticated
     * and passes true, and a failed attempt passes false. An error shows a non-cancelable dialog
     * with the error text and does not call doWork.
     */
    private void authenticate(ValueCallback<Boolean> doWork) {
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                DialogItemView errDialog = new DialogItemView(activity, errString.toString());
                errDialog.setCancelable(false);
                errDialog.setSecondClickListener((v) -> errDialog.dismiss());
                errDialog.show();
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                doWork.onReceiveValue(false);
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authenticated = true;
                doWork.onReceiveValue(true);
            }
        });
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo
                .Builder()
                .setTitle(activity.getString(R.string.userAuthed))
                .setSubtitle(activity.getString(R.string.cancel));
        // Above Android 10, strong biometrics or the device credential are allowed; on 10 and
        // below, the older device-credential flag is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        prompt.authenticate(builder.build());
    }

    // 3分钟后需要重新验证
    private void scheduleReauth() {
        // Reusing one Runnable lets each new reveal cancel the pending reset, so the 180000 ms
        // window counts from the latest reveal. When it runs, authenticated becomes false and
        // focus moves to the list.
        if(resetAuthTask == null){
            resetAuthTask = () -> {
                authenticated = false;
                binding.recyclerView.requestFocus();
            };
        }else{
            handler.removeCallbacks(resetAuthTask);
        }
        handler.postDelayed(resetAuthTask, 180000L);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showCookieList (String c) {
        inSubPage = true;
        title.setText(R.string.cookie);
        resetListView();
        siteAdapter.setAllowListDb(AllowListDb.getInstance(activity));
        siteAdapter.setCategory(c);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setAdapter(siteAdapter);
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadCookiesTask);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showPopupList(String c) {
        inSubPage = true;
        title.setText(R.string.site_security_exceptions_blocked_popups);
        resetListView();
        siteAdapter.setCategory(c);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setOnTouchListener(touchHelper);
        binding.recyclerView.setAdapter(siteAdapter);
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadHistoryTask);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showGeoList(String c) {
        inSubPage = true;
        title.setText(R.string.site_security_exceptions_geolocation);
        resetListView();
        siteAdapter.setCategory(c);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setOnTouchListener(touchHelper);
        binding.recyclerView.setAdapter(siteAdapter);
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadGeoTask);
    }

    /**
     * Each origin's allowed flag arrives through its own callback, which stores "1" or "0" as the
     * row's state and posts a what 1 message so the handler refreshes that row. A null flag leaves
     * the row unchanged.
     */
    private void fillGeoPermissions(ArrayList<HistoryEntry> list) {
        for (int i = 0; i < list.size(); i++) {
            HistoryEntry h = list.get(i);
            GeolocationPermissions.getInstance().getAllowed(h.getKey(), (b) ->{
                if (b != null) {
                    h.setState(String.valueOf(b ? 1 : 0));
                    handler.obtainMessage(1, siteAdapter.indexOf(h), 0).sendToTarget();
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showAllowList(String c) {
        inSubPage = true;
        title.setText(R.string.popupAllowList);
        resetListView();
        siteAdapter.setAllowListDb(AllowListDb.getInstance(activity));
        siteAdapter.setCategory(c);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setOnTouchListener(touchHelper);
        binding.recyclerView.setAdapter(siteAdapter);
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadPermissionsTask);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showCustomList(String c) {
        inSubPage = true;
        title.setText(R.string.custom_site_permission);
        resetListView();
        siteAdapter.setAllowListDb(AllowListDb.getInstance(activity));
        siteAdapter.setCategory(c);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setOnTouchListener(touchHelper);
        binding.recyclerView.setAdapter(siteAdapter);
        scrollOffset = 0;
        RequestHeaderCache.executor.execute(loadPermissionsTask);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void resetListView(){
        siteAdapter.setEditText(null);
        binding.recyclerView.getRecycledViewPool().clear();
        binding.recyclerView.setOnTouchListener(null);
        binding.recyclerView.clearOnScrollListeners();
        binding.title.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * dialog is null when this is reached by long press. Confirming unblocks the origin by key in
     * HistoryDatabase on the calling thread, then reloads the password list from offset 0 with the
     * current query.
     */
    private void confirmDelete(InputItemView dialog, View v, String key) {
        MenuAdapter popup = new MenuAdapter(activity);
        popup.addItem(0, 0, R.string.remove);
        popup.setOnItemClickListener((m, item) -> {
            if(dialog != null) dialog.dismiss();
            m.dismiss();
            HistoryDatabase.getInstance(activity).unblockOrigin(key);
            siteAdapter.clearItems();
            scrollOffset = 0;
            RequestHeaderCache.executor.execute(loadPasswordsTask);
        });
        popup.showAt(v, Gravity.END);
    }

    /**
     * Picks the clear dialog for the open category; the custom key and the empty key of the
     * category list have no case, so nothing happens for them.
     */
    public void showClearDialog() {
        switch (siteAdapter.getCategory()) {
            case "cookie":
                showCookieDialog(activity);
                break;
            case "pw":
                showPasswordDialog(activity);
                break;
            case "geo":
                showGeoDialog(activity);
                break;
            case "allow":
                showAllowClearDialog(activity);
                break;
            case "popup":
                showPopupDialog(activity);
                break;
        }
    }

    private void addCategory(int s, String k) {
        categoryAdapter.addItemRes(s, k);
    }

    /**
     * Runs every clear step in turn on the main thread, between showing and dismissing the
     * overlay. The cache clear is given clearCacheTask so the size row can be recounted.
     */
    private void showClearAllDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.all_delete_confirm);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            dataManager.show();
            storageManager.updateSetting(4);
            storageManager.clearCookies();
            storageManager.clearCache(clearCacheTask);
            storageManager.clearGeolocation();
            storageManager.clearAppDatabase();
            storageManager.clearSiteData();
            dataManager.dismiss();
            MainActivity.sessionStore.showMessage(R.string.all_delete_done);
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * With a non-empty query only the selected rows are removed; otherwise the list is emptied and
     * all cookies and WebStorage data are deleted.
     */
    private void showCookieDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.msg_site_data_cookie_delete_confirmation);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            if(query != null && !query.isEmpty()){
                deleteSelected();
            }else {
                siteAdapter.clearItems();
                storageManager.clearCookies();
                WebStorage storage = WebStorage.getInstance();
                storage.deleteAllData();
                showDoneMessage();
            }
        }, (v) -> dialog.dismiss());
        dialog.show();
    }
    /**
     * Uses the same split as the cookie dialog; the full clear goes through
     * storageManager.flushSettings.
     */
    private void showPasswordDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.msg_site_data_password_delete_confirmation);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            if(query != null && !query.isEmpty()){
                deleteSelected();
            }else {
                siteAdapter.clearItems();
                storageManager.flushSettings();
                showDoneMessage();
            }
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The done message appears right after clearCache is called, and the size row updates later
     * through clearCacheTask.
     */
    private void showCacheDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.msg_site_data_cache_delete_confirmation);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            storageManager.clearCache(clearCacheTask);
            showDoneMessage();
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Skips the recount once the shared executor is shut down, since a shut-down
     * ThreadPoolExecutor rejects new tasks.
     */
    private final BrowserDataCleaner.OnCacheClearedListener clearCacheTask = () -> {
        ThreadPoolExecutor executor = RequestHeaderCache.executor;
        if(!executor.isShutdown())
            executor.execute(calcSizeTask);
    };

    /**
     * With no query, the full clear empties the list and calls storageManager.clearGeolocation.
     */
    private void showGeoDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.geoDeleteQuery);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            if(query != null && !query.isEmpty()){
                deleteSelected();
            }else {
                siteAdapter.clearItems();
                storageManager.clearGeolocation();
                showDoneMessage();
            }
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * With no query, the full clear empties the list and calls storageManager.clearSiteData.
     */
    private void showAllowClearDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.clearCodeHint);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            if(query != null && !query.isEmpty()){
                deleteSelected();
            }else {
                siteAdapter.clearItems();
                storageManager.clearSiteData();
                showDoneMessage();
            }
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * With no query, the full clear empties the list and calls storageManager.clearAppDatabase.
     */
    private void showPopupDialog(Context context) {
        DialogItemView dialog = new DialogItemView(context, R.string.clearAutoHint);
        dialog.setClickListeners((v) -> {
            dialog.dismiss();
            if(query != null && !query.isEmpty()){
                deleteSelected();
            }else {
                siteAdapter.clearItems();
                storageManager.clearAppDatabase();
                showDoneMessage();
            }
        }, (v) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * siteAdapter.removeSelected calls back when it is done, and the callback then empties the
     * list and shows the done message.
     */
    private void deleteSelected() {
        siteAdapter.removeSelected(() -> {
            siteAdapter.clearItems();
            showDoneMessage();
        });
    }

    private void showDoneMessage() {
        MainActivity.sessionStore.showMessage(R.string.delete_done);
    }

    /**
     * Offers five options with ids 0 to 4. Confirming one passes its id to
     * storageManager.updateSetting on the executor, and the done message appears at once, before
     * that task finishes. Cancelling closes only the dialog and leaves the menu open.
     */
    private void showHistoryMenu(Context context, View v) {
        MenuAdapter listPopup = new MenuAdapter(context);
        listPopup.addItem(0, 0, R.string.site_security_first_party_isolate);
        listPopup.addItem(1, 1, R.string.site_security_cookie);
        listPopup.addItem(2, 2, R.string.contLabel);
        listPopup.addItem(3, 3, R.string.password);
        listPopup.addItem(4, 4, R.string.adFiltering);

        listPopup.setOnItemClickListener((listPopup2, item) -> {
            DialogItemView dialog = new DialogItemView(context, R.string.history);
            dialog.setMessage(item.getTitle());
            dialog.setClickListeners((v2) -> {
                listPopup2.dismiss();
                dialog.dismiss();
                RequestHeaderCache.executor.execute(() -> storageManager.updateSetting(item.getItemId()));
                showDoneMessage();
            }, (v2) -> dialog.dismiss());
            dialog.show();
        });
        listPopup.showAt(v, Gravity.TOP|Gravity.END);
    }

    /**
     * Runs on the executor and hands the reader it used to the adapter before searching from the
     * given offset.
     */
    private ArrayList<HistoryEntry> loadCookies(String query, int offset) {
        CookieReader reader = CookieReader.getInstance(getContext());
        siteAdapter.setCookieReader(reader);
        return reader.searchHosts(query, offset);
    }

    /**
     * Called from searchList on its own thread, before the first page loads, to give the search
     * bar its total.
     */
    private int countCookies(String query) {
        CookieReader reader = CookieReader.getInstance(getContext());
        siteAdapter.setCookieReader(reader);
        return reader.countHosts(query);
    }

    /**
     * The category list comes back only when no search bar is open, but the bar is always closed
     * afterwards; that order lets isClosable close the bar without leaving the sub-list.
     */
    public void showCategories() {
        if (actionMode == null) {
            emptyView.setVisibility(View.INVISIBLE);
            binding.title.setVisibility(View.VISIBLE);
            title.setText(R.string.siteData);
            siteAdapter.setAllowListDb(null);
            siteAdapter.clearItems();
            binding.recyclerView.clearOnScrollListeners();
            showCategoryList();
        }
        closeActionMode();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showCategoryList() {
        // The empty key makes showClearDialog and the scroll loader do nothing while the
        // categories are shown.
        siteAdapter.setCategory("");
        binding.recyclerView.setAdapter(categoryAdapter);
        binding.recyclerView.setOnTouchListener(new RecyclerTouchListener(binding.recyclerView,
            (v, position) -> {
                // history and cache open a menu or dialog and keep the category list, while the
                // other keys switch to a sub-list.
                siteAdapter.clearItems();
                String k = categoryAdapter.getItem(position).getKey();
                switch (k){
                    case "history": showHistoryMenu(activity, v);break;
                    case "cookie": showCookieList(k);break;
                    case "cache": showCacheDialog(activity);break;
                    case "pw": showPasswordList(k);break;
                    case "geo": showGeoList(k);break;
                    case "popup": showPopupList(k);break;
                    case "allow": showAllowList(k);break;
                    case "custom": showCustomList(k);break;
                }
            }
        ));
    }

    /**
     * Resets paging and clears rows, counts matches on the calling thread, then loads the first
     * filtered page on the executor. Geo counts inside the getOrigins callback and returns early,
     * so the setTotal at the end cannot overwrite its count with 0. Keys with no case load nothing
     * and report a total of 0.
     */
    public void searchList(String q) {
        query = q;
        scrollOffset = 0;
        int total = 0;
        siteAdapter.clearItems();
        switch (siteAdapter.getCategory()) {
            case "cookie":
                total = countCookies(q);
                RequestHeaderCache.executor.execute(loadCookiesTask);
                break;
            case "pw":
                total = HistoryDatabase.getInstance(getContext()).countAutosMatching(q);
                RequestHeaderCache.executor.execute(loadPasswordsTask);
                break;
            case "geo":
                GeolocationPermissions.getInstance().getOrigins((set) -> {
                    int matches = 0;
                    for (String s : set) {
                        if (q == null || s.contains(q)) matches++;
                    }
                    BaseSearchBar bar = actionMode;
                    if (bar != null) bar.setTotal(matches);
                });
                RequestHeaderCache.executor.execute(loadGeoTask);
                return;
            case "popup":
                total = BookmarkDb.getInstance(activity).countPopups(q);
                RequestHeaderCache.executor.execute(loadHistoryTask);
                break;
            case "allow":
            case "custom":
                total = AllowListDb.getInstance(activity).countMatches(siteAdapter.getCategory(), q);
                RequestHeaderCache.executor.execute(loadPermissionsTask);
                break;
        }
        // The bar's count is updated whenever a bar is open, including a zero total.
        if(actionMode != null) actionMode.setTotal(total);
    }
}
