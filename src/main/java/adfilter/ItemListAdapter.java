/*
 * Shows block-list entries in a list by reusing the download list's adapter base and view holder.
 * onBindViewHolder fills each row from a DownloadRow: strike-through for disabled entries, a check
 * box only in selection mode, the time as short date and time, and the URL's host as footer; the
 * row's menu button goes to the BlockListPanel. Thumbnails, renaming, selection changes, the base
 * menu and opening items do nothing here.
 */
package adfilter;

import app.shared.AppUtils;

import android.app.Activity;

import com.bumptech.glide.RequestManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.text.DateFormat;
import java.util.ArrayList;

import net.belvavio.browser.it.etc.UrlUtils;

import app.download.list.DownloadRow;
import app.download.list.FileViewHolder;
import app.download.list.BaseFileAdapter;
import app.shared.GeneralUtils;
import ui.binding.ItemImageBinding;

class ItemListAdapter extends BaseFileAdapter {
    private Context context;
    private BlockListPanel listener;
    private final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Private; the public constructor calls it and then sets the context and listener that
     * inflating and binding need.
     */
    private ItemListAdapter(Activity activity, ProgressBar progressBar, AppUtils utils) {
        super(activity, progressBar, utils);
    }
    @Override
    public void loadThumbnail(RequestManager glide, DownloadRow item, int position) {
    }
    public void onItemRenamed(String str, String str2, int i) {
    }
    @Override
    public void onSelectionChanged(boolean selectionMode) {
    }
    @Override
    public void showMenu(ArrayList<DownloadRow> arrayList, View view) {
    }
    @Override
    public void openItem(int position, boolean option, boolean last) {
    }
    @Override
    public void onBindViewHolder(FileViewHolder outerViewHolder, int position) {
        DownloadRow item = getItem(position);
        if (item == null) {
            return;
        }
        // disabled entries are struck through
        if (item.isEnabled()) {
            // setPaintFlags replaces all flags: 1 is Paint.ANTI_ALIAS_FLAG and 16 is
            // Paint.STRIKE_THRU_TEXT_FLAG, so a recycled row never keeps an old strike-through.
            outerViewHolder.titleView.setPaintFlags(1);
        } else {
            outerViewHolder.titleView.setPaintFlags(16);
        }
        if (isSelectionMode()) {
            outerViewHolder.checkBox.setVisibility(View.VISIBLE);
            outerViewHolder.checkBox.setChecked(item.isSelected());
        } else {
            outerViewHolder.checkBox.setVisibility(View.GONE);
        }
        outerViewHolder.titleView.setText(item.getTitle());
        outerViewHolder.subtitleView.setText(formatter.format(item.getTime()));
        String host = UrlUtils.getHost(item.getUrl());
        // Rows whose URL gives no host show "local".
        if (host == null) host = "local";
        outerViewHolder.footerView.setText(host);
        // The position is read at click time, not bind time, so a moved row reports its current
        // item.
        outerViewHolder.menuButton.setOnClickListener(view -> listener.showItemMenu(getItem(outerViewHolder.getBindingAdapterPosition()), view));
    }
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with the activity stored by the public constructor and applies the app's
        // typeface to the row's text views.
        FileViewHolder holder = new FileViewHolder(ItemImageBinding.inflate(LayoutInflater.from(context), viewGroup, false));
        GeneralUtils.applyTypefaceToTextViews(holder.itemView);
        return holder;
    }

    public ItemListAdapter(Activity activity, ProgressBar progressBar, AppUtils utils, BlockListPanel URLlistener) {
        this(activity, progressBar, utils);
        this.context = activity;
        this.listener = URLlistener;
    }
}
