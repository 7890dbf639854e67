/*
 * Manages the filter list screen on top of an AdFilterManager store. Loads, downloads, writes and
 * most removals run on RequestHeaderCache.executor, and their results return to the main thread
 * through handler posts, numbered handler messages or recycler.post, most often ending in
 * replaceItems with a fresh getFilterInfos list. Changes to stored filters set dirty, which the
 * host reads through isDirty. showListView adds the recycler to the host's container and
 * hideListView removes it, while handleBack reports when the panel can close.
 */
package adfilter;

import app.popupmenu.MenuAdapter;

import app.ui2.DialogItemView;
import app.ui2.InputItemView;
import app.ui2.PopupOverlay;
import app.ui2.ProgressItemView;

import app.shared.LocaleUtils;

import app.ui.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.browser.compat.WebPageFragment;

import app.download.list.DownloadRow;

import touch.RecyclerTouchListener;
import app.list.SettingItem;
import app.list.SettingsAdapter;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.documentfile.provider.DocumentFile;

import app.ui.ScreenStack;

import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

import ui.binding.ScrollDetailBinding;

/**
 * Controls the filter list inside the settings page. It moves between three views: the normal
 * list, selection mode on the list adapter (adapter.isSelectionMode()), and the preset picker
 * (selecting). handleBack leaves them in the reverse order.
 */
class BlockListPanel implements View.OnClickListener, RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {

    private final MainActivity activity;
    private final SettingsPage pageHost;
    private final FrameLayout container;
    private final View actionBar;
    private final ItemListAdapter adapter;
    private final RecyclerView recycler;
    /**
     * Assigned on the executor by loadFilters and replaced by confirmReset after a successful
     * reset, so every method reads whichever store was set last.
     */
    private AdFilterManager filterStore;

    /**
     * Records that stored filters changed while this panel was open; this class only ever sets it
     * to true.
     */
    private boolean dirty = false;
    /**
     * True while the preset picker occupies the recycler; handleBack clears it and restores the
     * filter list.
     */
    private boolean selecting;

    /**
     * Ids match those added by showContextMenu: 0 and 2 to 5 in normal mode, 9 to 12 in selection
     * mode; any other id does nothing.
     */
    private final MenuAdapter.OnItemClickListener menuListener = (adapterView, view) -> {
        adapterView.dismiss();
        int itemId = view.getItemId();
        switch (itemId){
            case 0:
                loadPresets();
                break;
            case 2:
                showAddRuleDialog();
                break;
            case 3:
                openFilePicker();
                break;
            case 4:
                showAddDialog();
                break;
            case 5:
                confirmReset();
                break;
            case 9:
                selectAll();
                break;
            case 10:
                enableSelected();
                break;
            case 11:
                confirmDeleteSelected();
                break;
            case 12:
                showSelectionInfo();
                break;
        }
    };

    /**
     * Presets whose switch was flipped in the picker. A second flip removes the item again, so
     * only presets left different from their starting state remain, kept in the order first
     * flipped, which becomes the download order.
     */
    private final Set<SettingItem> selectedItems = new LinkedHashSet<>();

    /**
     * Main-thread handler keyed by msg.what: 0 shows the failure message, 1 removes the row in
     * obj, 2 downloads the saved list again after a reset, 3 sets the row in obj enabled when arg1
     * is 1.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                MainActivity.sessionStore.showMessage(R.string.failureMsg);
            } else if (msg.what == 1){
                DownloadRow item = (DownloadRow) msg.obj;
                int i = adapter.indexOf(item);
                // indexOf gives -1 when the row is no longer in the adapter, for example after a
                // rebuild, and the message is then ignored.
                if (i > -1){
                    adapter.removeAt(i);
                    adapter.notifyItemRemoved(i);
                }
            } else if (msg.what == 2){
                // Runs on the store that confirmReset just created, downloading every entry
                // loadSavedList returns, with check set.
                runTask(filterStore.loadSavedList(), true);
            } else if (msg.what == 3) {
                DownloadRow item = (DownloadRow) msg.obj;
                int i = adapter.indexOf(item);
                if (i > -1){
                    item.setEnabled(msg.arg1 == 1);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    };

    /**
     * Builds the recycler in the settingTheme context and starts loading filters on the executor;
     * the list stays empty until loadFilters posts its rows.
     */
    @SuppressLint("ClickableViewAccessibility")
    BlockListPanel(MainActivity activity, SettingsPage pageHost) {
        this.activity = activity;
        this.pageHost = pageHost;
        container = pageHost.getBinding().container;
        actionBar = pageHost.getBinding().actionBar;
        actionBar.setOnClickListener(this);
        adapter = new ItemListAdapter(activity, activity.viewBinding.progressBar, MainActivity.sessionStore, this);
        Context context = new ContextThemeWrapper(activity, R.style.settingTheme);
        recycler =  new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        RecyclerView.ItemAnimator itemAnimator = recycler.getItemAnimator();
        // With change animations off, notifyItemChanged rebinds a row in place instead of
        // cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recycler.setAdapter(adapter);
        // Taps and long presses on rows reach onItemClick and onItemLongClick through this
        // listener.
        recycler.setOnTouchListener(new RecyclerTouchListener(recycler, this, this));
        RequestHeaderCache.executor.execute(this::loadFilters);
    }

    /**
     * Must run on the main thread. The old count is read before clearing so the removal notice
     * covers every old row: with 5 old rows and 3 new ones it removes positions 0 to 4, then
     * inserts 0 to 2.
     */
    private void replaceItems(ArrayList<DownloadRow> items) {
        int itemCount = adapter.getItemCount();
        adapter.clearItems();
        adapter.notifyItemRangeRemoved(0, itemCount);
        for (DownloadRow row : items) adapter.addItem(row);
        adapter.notifyItemRangeInserted(0, items.size());
    }

    /**
     * The filter adapter is detached at once and the picker adapter attached only when built, so
     * the recycler is blank meanwhile. Each filterPreset entry is split on ';' with limit -1,
     * which keeps empty trailing fields, and read as id, title and url; a preset starts checked
     * when the store already holds its url.
     */
    private void loadPresets() {
        selecting = true;
        pageHost.setStatusText(R.string.filterPreset);
        actionBar.setVisibility(View.INVISIBLE);
        recycler.setAdapter(null);
        RequestHeaderCache.executor.execute(() -> {
            SettingsAdapter settingsAdapter = new SettingsAdapter(activity);
            String[] strings = activity.getResources().getStringArray(R.array.filterPreset);
            for (int i = 0; i < strings.length; i++) {
                String[] row = strings[i].split(";",-1);
                final SettingItem item = new SettingItem(row[0], String.valueOf(i));
                item.setTitle(row[1]);
                item.setUrl(row[2]);
                item.setChecked(filterStore.containsUrl(row[2]));
                // Attached after setChecked, so the starting state is not recorded as a change.
                item.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (selectedItems.contains(item)) selectedItems.remove(item);
                    else selectedItems.add(item);
                });
                settingsAdapter.addItem(item);
            }
            handler.post(() -> {
                recycler.setAdapter(settingsAdapter);
            });
        });
    }

    private void selectAll() {
        adapter.selectAll();
    }

    /**
     * Called when leaving the preset picker. Presets toggled on are downloaded as one batch.
     * Presets toggled off are removed by url right away, mark the list dirty and the list is rebuilt.
     */
    private void applyPendingChanges() {
        // Example: if A and C were switched on and B off, B is removed now and A and C download
        // together in one runTask with check off; if only B changed, the list is rebuilt directly.
        if (!selectedItems.isEmpty()){
            List<Rule> items = new ArrayList<>();
            for (SettingItem item : selectedItems){
                if (item.isChecked()){
                    // The url is the rule key and the title its value, the order runTask passes on
                    // to downloadFilter.
                    items.add(new Rule(item.getUrl(), item.getTitle()));
                } else {
                    filterStore.removeFilter(item.getUrl());
                    dirty = true;
                }
            }
            if (!items.isEmpty()) runTask(items, false);
            else replaceItems(filterStore.getFilterInfos());
        }
    }

    /**
     * Edits the user rule text as a whole: the field is filled by readUserRules on the executor
     * after the dialog shows, and saving encodes the text as UTF-8 for writeStargon, rebuilding
     * the list only if that returns true.
     */
    private void showAddDialog(){
        DialogItemView itemView = new DialogItemView(activity);
        EditText editText = itemView.buildEditText();
        editText.setMinHeight(Settings.dpToPx(100));
        itemView.setMessageRes(R.string.addCustomFilter);
        itemView.enableFullWidth();
        itemView.setCustomView(editText);
        itemView.setHideTitle(true);
        itemView.setClickListeners(view -> {
            itemView.dismiss();
            byte[] buffer = editText.getText().toString().getBytes(StandardCharsets.UTF_8);
            RequestHeaderCache.executor.execute(() -> {
                if(filterStore.writeStargon(buffer)){
                    dirty = true;
                    ArrayList<DownloadRow> fis = filterStore.getFilterInfos();
                    handler.post(() -> replaceItems(fis));
                }
            });
        }, view -> itemView.dismiss());
        // The extra button opens a small menu: item 0 empties the field, item 1 closes the dialog
        // and opens the help page.
        itemView.setExtraClickListener(view -> {
            MenuAdapter adapter = new MenuAdapter(view.getContext());
            adapter.addItem(0,0,R.string.txt);
            adapter.addItem(1,1,R.string.showValue);
            adapter.setOnItemClickListener((adapterView, item) -> {
                adapterView.dismiss();
                if (item.getItemId() == 0){
                    editText.setText(null);
                }else {
                    itemView.dismiss();
                    openHelpPage();
                }
            });
            adapter.showAt(view, Gravity.TOP);
        });
        itemView.show();
        RequestHeaderCache.executor.execute(() -> {
            String value = filterStore.readUserRules();
            handler.post(() -> editText.setText(value));
        });
    }

    /**
     * One selected row opens the full details; otherwise a summary shows the count and the summed
     * size, so sizes 1000 and 2500 give 3500 for formatSize. An empty selection shows a count of 0
     * and a size of 0.
     */
    private void showSelectionInfo(){
        ArrayList<DownloadRow> items = adapter.getSelectedItems();
        if (items.size() == 1) showDetails(items.get(0));
        else {
            PopupOverlay popup = new PopupOverlay(activity);
            ScrollDetailBinding sd = ScrollDetailBinding.inflate(activity.getLayoutInflater());
            popup.setContent(sd.getRoot());
            sd.valueOne.setVisibility(View.GONE);
            sd.valueFive.setVisibility(View.GONE);
            sd.valueTwo.setVisibility(View.GONE);
            sd.valueSix.setVisibility(View.GONE);
            sd.titleText.setText(String.format(LocaleUtils.locale, "%s %d", activity.getString(R.string.selected), items.size()));
            long size = 0;
            for (int i=0;i<items.size();i++){
                size += items.get(i).getSize();
            }
            sd.valueThree.setText(MainActivity.sessionStore.formatSize(size));
            sd.valueThree.setPadding(0,0,0, Settings.dpToPx(10));
            sd.textValue.setOnClickListener(v->popup.dismiss());
            popup.show();
        }
    }

    /**
     * The picker accepts any type but limits the choice to text/plain. A result other than
     * RESULT_OK shows nothing, a uri already cached shows the duplicate message, only a readable
     * document whose name ends in .txt goes on to importFile, and every other case shows the
     * failure message.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = {"text/plain"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        activity.activityResultLauncher.launch(intent, x-> {
            if (x.getResultCode() == Activity.RESULT_OK){
                Intent data = x.getData();
                if (data != null && data.getData() != null){
                    Uri uri = data.getData();
                    if (filterStore.hasCache(uri.toString())){
                        MainActivity.sessionStore.showMessage(R.string.duplicated);
                        return;
                    } else {
                        DocumentFile file = DocumentFile.fromSingleUri(activity, uri);
                        if (file != null && file.canRead()){
                            String filename = file.getName();
                            if (filename != null && filename.endsWith(".txt")){
                                importFile(file);
                                return;
                            }
                        }
                    }
                }
                MainActivity.sessionStore.showMessage(R.string.failureMsg);
            }
        });
    }

    /**
     * The first argument becomes the rule key and the second its value; both callers pass the url
     * first, matching applyPendingChanges.
     */
    private void submitItem(String name, String url, boolean check){
        List<Rule> items = new ArrayList<>();
        items.add(new Rule(name, url));
        runTask(items, check);
    }

    /**
     * Downloads the rules one at a time on the executor behind a progress dialog whose cancel
     * calls filterStore.cancel; label and progress updates are posted to the main thread.
     */
    private void runTask(List<Rule> items, boolean check) {
        final ProgressItemView progress = new ProgressItemView(activity, null);
        ProgressItemView.ProgressListener listener = new ProgressItemView.ProgressListener() {
            @Override
            public void onTotalChanged(long l) {
                progress.setTotalSize(l);
            }

            @Override
            public void onLabelChanged(String label) {
                handler.post(() -> progress.setMessage(label));
            }

            @Override
            public void onProgress(int l) {
                handler.post(() -> progress.addProgress(l));
            }

            @Override
            public void onCancel() {
                filterStore.cancel();
            }
        };
        progress.setListener(listener);
        progress.show();
        RequestHeaderCache.executor.execute(() -> {
            boolean isDone = false;
            boolean failed = false;
            int size = items.size();
            for (int i=0;i<size;i++) {
                Rule item = items.get(i);
                // isDone is overwritten on each pass; failed remembers any rule that did not
                // download.
                isDone = filterStore.downloadFilter(item.getKey(), item.getValue(), listener, check);
                if (!isDone) failed = true;
                // Between rules the progress is reset for the next download; after the last rule
                // it keeps its final state.
                if (isDone && i < size-1){
                    progress.setTotalSize(0);
                    handler.post(() -> listener.onProgress(0));
                }
            }
            ArrayList<DownloadRow> fis = filterStore.getFilterInfos();
            // Example: with three rules where the second fails, failed stays true and the failure
            // message shows even if the third succeeds. An empty list also counts as failed, since
            // isDone stays false.
            boolean finalDone = isDone && !failed;
            // After a one-second pause the dialog closes, pending preset changes are cleared, the
            // list is rebuilt, selection mode ends and dirty is set, whatever the outcome.
            handler.postDelayed(() -> {
                progress.dismiss();
                selectedItems.clear();
                replaceItems(fis);
                adapter.setSelectionMode(false);
                dirty = true;
                if (!finalDone){
                    MainActivity.sessionStore.showMessage(R.string.failureMsg);
                }
            }, 1000);
        });
    }

    /**
     * Opens a fixed help article in an in-app web page.
     */
    private void openHelpPage(){
        WebPageFragment fragment = new WebPageFragment(activity, "https://help.adblockplus.org/hc/en-us/articles/360062733293");
        fragment.attachView();
    }

    /**
     * Runs on the executor, so the store is created off the main thread and its rows are applied
     * through recycler.post.
     */
    private void loadFilters(){
        filterStore = new AdFilterManager(activity);
        ArrayList<DownloadRow> fis = filterStore.getFilterInfos();
        recycler.post(() -> replaceItems(fis));
    }

    /**
     * dirty is set when the user confirms, before the removals run; rows are removed by path, then
     * the list is rebuilt and a confirmation shown. With nothing selected only a notice appears.
     */
    private void confirmDeleteSelected(){
        ArrayList<DownloadRow> items = adapter.getSelectedItems();
        int size = items.size();
        if (!items.isEmpty()) {
            String message = activity.getResources().getQuantityString(R.plurals.removeMsg, size, size);
            DialogItemView dialogItem = new DialogItemView(activity, message);
            dialogItem.setClickListeners(view -> {
                dialogItem.dismiss();
                dirty = true;
                RequestHeaderCache.executor.execute(() -> {
                    for (int i=0;i<size;i++){
                        filterStore.removeFilter(items.get(i).getPath());
                    }
                    ArrayList<DownloadRow> fis = filterStore.getFilterInfos();
                    handler.post(() -> {
                        replaceItems(fis);
                        MainActivity.sessionStore.showMessage(R.string.deletecommited);
                    });
                });
            }, view -> dialogItem.dismiss());
            dialogItem.show();
        } else {
            MainActivity.sessionStore.showMessage(R.string.noselected);
        }
    }

    /**
     * Asks for a display name, prefilled with the file name, then adds the document to the store
     * with addFromUri on the executor; the list is rebuilt only on success.
     */
    private void importFile(DocumentFile file){
        InputItemView itemView = new InputItemView(activity);
        EditText editText = itemView.createInputField(10,1024);
        editText.setHint(R.string.stargonHint);
        editText.setText(file.getName());
        editText.requestFocus();
        itemView.setCustomView(editText);
        itemView.setupEnterAction(editText);
        itemView.setSecondClickListener(v->{
            itemView.dismiss();
            String filename = editText.getText().toString();
            RequestHeaderCache.executor.execute(() -> {
                if (filterStore.addFromUri(file, filename)){
                    dirty = true;
                    ArrayList<DownloadRow> fis = filterStore.getFilterInfos();
                    handler.post(() -> replaceItems(fis));
                }
            });
        });
        itemView.show();
    }
    /**
     * After the user confirms, a successful reset replaces the store and sends message 2, so the
     * saved list is downloaded again into it; a failed reset changes nothing and shows no message.
     */
    private void confirmReset(){
        DialogItemView item = new DialogItemView(activity, R.string.filter);
        item.setMessageRes(R.string.resetMsg);
        item.setClickListeners(view -> {
            item.dismiss();
            RequestHeaderCache.executor.execute(() -> {
                if (filterStore.reset()) {
                    filterStore = new AdFilterManager(activity);
                    handler.sendEmptyMessage(2);
                }
            });
        }, view -> item.dismiss());
        item.show();
    }

    /**
     * The new state comes from info.isEnabled() before the row changes: an enabled row is stored
     * disabled and message 3 carries arg1 0, so the handler flips the row on the main thread after
     * the save.
     */
    private void toggleEnabled(DownloadRow info){
        RequestHeaderCache.executor.execute(() -> {
            filterStore.setEnabled(info.getPath(), !info.isEnabled());
            filterStore.save();
            dirty = true;
            Message message = handler.obtainMessage(3);
            message.arg1 = info.isEnabled() ? 0 : 1;
            message.obj = info;
            message.sendToTarget();
        });
    }

    /**
     * Offers the add and reset actions in normal mode and the bulk actions in selection mode; the
     * chosen id goes to menuListener.
     */
    private void showContextMenu(View v) {
        MenuAdapter adapter = new MenuAdapter(activity);
        if (!this.adapter.isSelectionMode()) {
            adapter.addItem(0, 0, R.string.filterPreset);
            adapter.addItem(2, 2, R.string.addFilter);
            adapter.addItem(3, 3, R.string.fromFile);
            adapter.addItem(4, 4, R.string.addCustomFilter);
            adapter.addItem(5, 5, R.string.resetMsg);
        } else {
            adapter.addItem(9, 9, android.R.string.selectAll);
            adapter.addItem(10, 10, R.string.update);
            adapter.addItem(11, 11, R.string.remove);
            adapter.addItem(12, 12, R.string.info);
        }
        adapter.setOnItemClickListener(menuListener);
        adapter.show(v);
    }

    /**
     * Downloads each selected row again by path, with its name as value and check set; runTask
     * then ends selection mode. With nothing selected only a notice shows.
     */
    private void enableSelected(){
        ArrayList<DownloadRow> items = this.adapter.getSelectedItems();
        int size = items.size();
        if (size > 0){
            dirty = true;
            List<Rule> ruleList = new ArrayList<>();
            for (int i=0;i<size;i++){
                DownloadRow info = items.get(i);
                ruleList.add(new Rule(info.getPath(), info.getName()));
            }
            runTask(ruleList, true);
        } else {
            MainActivity.sessionStore.showMessage(R.string.notSelected);
        }
    }

    /**
     * Takes a url and a name, both trimmed; an empty url is reported before an empty name, and the
     * dialog stays open for either.
     */
    private void showAddRuleDialog(){
        InputItemView item = new InputItemView(activity);
        EditText urlInput = item.createInputField(0,1024);
        urlInput.setHint(R.string.stargonHint);
        urlInput.requestFocus();
        EditText nameInput = item.createInputField(16,32767);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        nameInput.setHint(R.string.nameFilter);
        item.addExtraView(urlInput);
        item.addExtraView(nameInput);
        item.setSecondClickListener(v->{
            String name = nameInput.getText().toString().trim();
            String url = urlInput.getText().toString().trim();
            if (url.isEmpty()){
                MainActivity.sessionStore.showMessage(R.string.noUrl);
                return;
            }
            if (name.isEmpty()){
                MainActivity.sessionStore.showMessage(R.string.noname);
                return;
            }
            // The dialog closes before the duplicate check, so a duplicate url reports its error
            // after the dialog is gone.
            item.dismiss();
            // hasCache is checked on the main thread; a new url downloads with check off.
            if (filterStore.hasCache(url)) {
                MainActivity.sessionStore.showMessage(R.string.duplicated);
            } else {
                submitItem(url, name, false);
            }
        });
        item.setupEnterAction(nameInput);
        item.setHideTitle(true);
        item.show();
    }

    /**
     * Shows one row's name, with its extension when it has one, its cached date, size and path,
     * the path underlined over its full length.
     */
    public void showDetails(DownloadRow info){
        PopupOverlay dialog = new PopupOverlay(activity);
        ScrollDetailBinding sd = ScrollDetailBinding.inflate(activity.getLayoutInflater());
        dialog.setContent(sd.getRoot());
        dialog.setCancelable(true);
        ((ConstraintLayout.LayoutParams)sd.valueFive.getLayoutParams()).goneBottomMargin = 0;

        sd.valueTwo.setVisibility(View.GONE);
        sd.valueOne.setVisibility(View.GONE);
        String ext = info.getExtension();
        if (!ext.isEmpty()){
            String filename = info.getName() + "." + ext;
            sd.titleText.setText(filename);
        } else sd.titleText.setText(info.getName());

        sd.valueFive.setText(filterStore.formatCacheDate(info.getPath()));
        sd.valueThree.setText(MainActivity.sessionStore.formatSize(info.getSize()));
        String url = info.getPath();
        String formattedUrl = LockerActivity.insertZeroWidthSpaces(url);
        SpannableString spanUrl = new SpannableString(formattedUrl);
        spanUrl.setSpan(new UnderlineSpan(),0 , formattedUrl.length(), 0);
        TextView firstText = sd.firstText;
        firstText.setText(spanUrl);
        sd.secondText.setVisibility(View.VISIBLE);
        firstText.setVisibility(View.VISIBLE);
        sd.textValue.setOnClickListener(v->dialog.dismiss());
        dialog.show();
        // Only a web url is clickable: a tap closes the dialog and the settings page, then opens
        // the url in MainActivity through an explicit ACTION_VIEW intent.
        if (UrlUtils.isWebUrl(url)){
            firstText.setOnClickListener(v-> {
                dialog.dismiss();
                pageHost.closeWithResult();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(activity.getPackageName(),MainActivity.class.getName());
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            });
        }
    }

    /**
     * Steps back one level per call: selection mode first, then the preset picker, which restores
     * the filter list and applies pending changes. Only at the plain list does it detach the
     * adapter and return true, letting the caller close the page.
     */
    public boolean handleBack(){
        if (adapter.isSelectionMode()){
            adapter.setSelectionMode(false);
        } else if (selecting) {
            selecting = false;
            pageHost.setStatusText(R.string.ad_category);
            recycler.setAdapter(adapter);
            actionBar.setVisibility(View.VISIBLE);
            applyPendingChanges();
        } else {
            recycler.setAdapter(null);
            return true;
        }
        return false;
    }

    /**
     * Reverses showListView: the container's first child is shown again and the recycler is
     * removed.
     */
    public void hideListView(){
        actionBar.setVisibility(View.INVISIBLE);
        container.getChildAt(0).setVisibility(View.VISIBLE);
        container.removeView(recycler);
    }

    /**
     * Outside selection mode a tap is ignored here.
     */
    @Override
    public void onItemClick(View view, int position){
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Builds the per-row menu: enable or disable by current state, update for web urls, edit when
     * isStargon accepts the path, plus remove and info. Edit opens the same editor as
     * showAddDialog. Removal asks for confirmation, then sends message 1 to drop only that row
     * when removeFilter succeeds, without rebuilding the list.
     */
    public void showItemMenu(DownloadRow item, View view){
        MenuAdapter adapter = new MenuAdapter(activity);
        String url = item.getPath();
        adapter.addItemWithTitle(0,0,item.isEnabled() ? activity.getString(R.string.disable) : activity.getString(R.string.enable));
        if (UrlUtils.isWebUrl(url)){
            adapter.addItem(1,1,R.string.update);
        } else if (filterStore.isStargon(url)) {
            adapter.addItem(2,2,R.string.edit);
        }
        adapter.addItem(10,10,R.string.remove);
        adapter.addItem(11,11,R.string.info);
        adapter.setOnItemClickListener((adapterView, view1) -> {
            adapterView.dismiss();
            switch (view1.getItemId()){
                case 0:
                    toggleEnabled(item);
                    break;
                case 2:
                    showAddDialog();
                    break;
                case 1:
                    submitItem(url, item.getName(), true);
                    break;
                case 10:
                    String message = activity.getResources().getQuantityString(R.plurals.removeMsg, 1, 1);
                    DialogItemView dialogItem = new DialogItemView(activity, message);
                    dialogItem.setClickListeners(view2->{
                        dialogItem.dismiss();
                        RequestHeaderCache.executor.execute(() -> {
                            if (filterStore.removeFilter(url)) {
                                dirty = true;
                                Message message2 = handler.obtainMessage(1);
                                message2.obj = item;
                                message2.sendToTarget();
                            }
                        });
                    }, view2 -> dialogItem.dismiss());
                    dialogItem.show();
                    break;
                case 11:
                    showDetails(item);
            }
        });
        adapter.show(view);
    }

    /**
     * Hides the container's first child and adds the recycler; hideListView undoes both.
     */
    public void showListView(){
        actionBar.setVisibility(View.VISIBLE);
        container.getChildAt(0).setVisibility(View.INVISIBLE);
        container.addView(recycler);
    }

    /**
     * A long press enters selection mode, marks the row selected, passes it to toggleSelection and
     * redraws it.
     */
    @Override
    public boolean onItemLongClick(View view, int position){
        adapter.setSelectionMode(true);
        adapter.getItem(position).setSelected(true);
        adapter.toggleSelection(position);
        adapter.notifyItemChanged(position);
        return true;
    }

    /**
     * The home button goes through the app's back handling, and the more button opens the context
     * menu anchored to itself.
     */
    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        if (itemId == R.id.home) {
            ScreenStack.handleBackPressed();
        } else if (itemId == R.id.more) {
            showContextMenu(v);
        }
    }
}
