/*
 * Backs a RecyclerView of history rows kept in a synchronized list that the owning fragment fills
 * through addItems and clearItems. Each bound row shows its title, with the first filter match
 * bolded and colored, its url and a favicon that is loaded in the background when missing.
 * Selection gives every picked row a positive rank; released ranks are kept in pendingRanks and
 * handed out again lowest first before nextRank grows, and getRankedItems returns selected rows in
 * rank order. View types combine a header bit and a selection-mode bit, which onCreateViewHolder
 * turns into an extra label or a checkbox layout.
 */
package app.history;

import app.popupmenu.MenuAdapter;
import app.share.ShareMenu;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.ui.Settings;
import app.ui2.PopupOverlay;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.belvavio.browser.HistoryFragment;
import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;

import ui.binding.RowCheckBinding;
import ui.binding.ScrollDetailBinding;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
	private final HistoryFragment owner;
	private final MainActivity activity;
	private final List<HistoryItem> items;
	/**
	 * Ranks freed by deselection, kept sorted ascending so the smallest is reused first.
	 */
	private final ArrayList<Integer> pendingRanks;
	private final StyleSpan boldSpan;
	private final ForegroundColorSpan highlightSpan;
	private boolean selectionMode;
	private String filter = "";
	/**
	 * Highest rank handed out so far; the next fresh rank is one above it.
	 */
	private int nextRank = 0;
	/**
	 * Counts rows with a positive rank; toggleSelection and resetSelection keep it in step.
	 */
	private int selectedCount = 0;
	private boolean dataPending;

	public HistoryAdapter(HistoryFragment fragment) {
		super();
		owner = fragment;
		activity = MainActivity.getInstance();

		items = Collections.synchronizedList(new ArrayList<>());
		pendingRanks = new ArrayList<>();
		boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099702));
	}

	@SuppressLint("ClickableViewAccessibility")
	private TextView createActionView(ViewGroup parent) {
		TextView textView = new TextView(activity);
		textView.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130969057));
		textView.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.patternColor));
		textView.setPadding(Settings.dpToPx(10.0F), 0, Settings.dpToPx(10.0F), 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setOnTouchListener((v, event) -> true);
		parent.addView(textView, 0, new ViewGroup.LayoutParams(-1, Settings.dpToPx(46.0F)));
		return textView;
	}

	/**
	 * The anchor stays highlighted until the menu is dismissed. The item is read when the menu
	 * opens, but delete acts on the position passed in.
	 */
	private void showPopupMenu(View anchor, int position) {
		anchor.setBackgroundColor(MainActivity.sessionStore.getThemeData(2130968792));
		HistoryItem item = getItem(position);
		ShareMenu shareMenu = new ShareMenu(activity);

		MenuAdapter adapter = new MenuAdapter(activity);
		adapter.addItem(1, 1, 2131886511);
		adapter.addItem(2, 2, 2131886164);
		adapter.addItem(3, 3, 2131886437);
		adapter.addItemWithDrawable(4, 4, 2131886438, shareMenu.getLastIcon());
		adapter.addItem(5, 5, 2131886262);
		adapter.addItem(7, 7, 2131886240);
		adapter.setOnItemClickListener((menu, menuItem) -> {
			menu.dismiss();
			switch (menuItem.getItemId()) {
				case 1:
					activity.newTab(item.getUrl(), false, true);
					break;
				case 2:
					activity.openBackgroundTab(item.getUrl(), null);
					break;
				case 3:
					WebTabFragment.copyToClipboard(item.getUrl());
					break;
				case 4:
					// A press on the icon area sends straight to the last used share app; any
					// other pick opens the general share flow.
					if (menuItem.isPressed()) {
						shareMenu.sendText(shareMenu.getLastApp(), item.getUrl(), item.getTitle());
					} else {
						shareMenu.shareText(item.getUrl(), item.getTitle());
					}
					break;
				case 5:
					showDetails(item);
					break;
				case 7:
					removeItem(position);
					break;
			}
		});
		adapter.setDismissListener(() -> anchor.setBackground(null));
		adapter.showAt(anchor, Gravity.END);
		// Runs after showAt, once the menu's item 4 exists to receive the icon.
		shareMenu.prepareIcon(adapter, 4);
	}

	/**
	 * Does not notify the RecyclerView; the caller must.
	 */
	public void addItems(ArrayList<HistoryItem> itemsToAdd) {
		items.addAll(itemsToAdd);
	}

	/**
	 * Toggles only unselected rows, so rows already selected keep their ranks while the rest take
	 * freed ranks first, then new ones in list order.
	 */
	public void selectAll() {
		dataPending = true;
		int n = items.size();
		for (int i = 0; i < items.size(); i++) {
			if (!getItem(i).isSelected()) {
				toggleSelection(i);
			}
		}
		notifyItemRangeChanged(0, n);
	}

	public void clearItems() {
		items.clear();
	}

	public void showDetails(HistoryItem item) {
		PopupOverlay popupMenu = new PopupOverlay(activity);
		ScrollDetailBinding binding = ScrollDetailBinding.inflate(activity.getLayoutInflater());
		popupMenu.setContent(binding.getRoot());
		binding.valueOne.setVisibility(View.GONE);
		binding.valueTwo.setVisibility(View.GONE);
		binding.titleText.setText(item.getTitle());
		binding.valueFour.setText(2131886677);
		binding.valueThree.setText(LockerActivity.insertZeroWidthSpaces(WebTabFragment.decodeUrl(item.getUrl())));
		binding.valueSix.setText(2131886232);
		Format sdf = new SimpleDateFormat("yyyy/MM/dd a h:mm", LocaleUtils.locale);
		binding.valueFive.setText(sdf.format(item.getTimestamp()));
		binding.textValue.setOnClickListener(cont -> popupMenu.dismiss());
		popupMenu.show();
	}

	public HistoryItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Keeps only rows with a positive rank and sorts them ascending, so rows ranked 3, 1 and 2
	 * come back as 1, 2, 3.
	 */
	public ArrayList<HistoryItem> getRankedItems() {
		ArrayList<HistoryItem> rankedItems = new ArrayList<>();
		int n = items.size();
		for (int i = 0; i < n; i++) {
			HistoryItem item = items.get(i);
			if (item.getRank() > 0) {
				rankedItems.add(item);
			}
		}
		Collections.sort(rankedItems, (o1, o2) -> {
			int c = 0;
			if (o1.getRank() < o2.getRank()) {
				c = -1;
			} else if (o1.getRank() > o2.getRank()) {
				c = 1;
			}
			return c;
		});
		return rankedItems;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * Returns list positions in list order, not rank order.
	 */
	public ArrayList<Integer> getRankedPositions() {
		ArrayList<Integer> rankedPositions = new ArrayList<>();
		int n = items.size();
		for (int i = 0; i < n; i++) {
			HistoryItem item = items.get(i);
			if (item.getRank() > 0) {
				rankedPositions.add(i);
			}
		}
		return rankedPositions;
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	@Override
	public void onBindViewHolder(HistoryViewHolder holder, int position) {
		HistoryItem item = getItem(position);
		if (isSelectionMode()) {
			holder.checkBox.setChecked(item.isSelected());
			if (item.isSelected()) {
				holder.itemView.setBackgroundColor(MainActivity.sessionStore.getThemeData(2130968792));
			} else {
				holder.itemView.setBackground(null);
			}
		}

		if (item.isHeader()) {
			holder.subtitleView.setText(item.getSubtitle());
		}

		if (filter.isEmpty()) {
			holder.titleView.setText(item.getTitle());
		} else {
			// With title "Weather News" and filter "news", index is 8 and last is 12, so
			// characters 8 to 11 are styled. A filter with upper-case letters never matches, since
			// only the title is lower-cased.
			int index = item.getTitle().toLowerCase(LocaleUtils.locale).indexOf(filter);
			if (index > -1) {
				SpannableStringBuilder builder = new SpannableStringBuilder(item.getTitle());
				int last = index + filter.length();
				builder.setSpan(boldSpan, index, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(highlightSpan, index, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.titleView.setText(builder);
			} else {
				holder.titleView.setText(item.getTitle());
			}
		}
		holder.urlView.setText(item.getUrl());
		if (item.getBitmap() != null) {
			holder.thumbnailView.setImageBitmap(item.getBitmap());
		} else {
			// Clears a favicon left over from the row this holder showed before.
			if (holder.thumbnailView.getDrawable() != null) {
				holder.thumbnailView.setImageDrawable(null);
			}
			// Passes the row position and this adapter on, so the handler message can say which
			// row to refresh.
			item.loadThumbnail(position, this);
		}
		// Looks up the position at click time, because the one bound here can be stale after rows
		// are removed above it.
		holder.menuButton.setOnClickListener(v -> showPopupMenu((View) v.getParent(), holder.getAdapterPosition()));
	}

	@Override
	public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RowCheckBinding binding = RowCheckBinding.inflate(activity.getLayoutInflater(), parent, false);
		HistoryViewHolder viewHolder = new HistoryViewHolder(binding);
		GeneralUtils.applyTypefaceToTextViews(viewHolder.itemView);
		// A header row gets the extra label view; in selection mode the menu button is replaced by
		// the checkbox.
		if ((viewType & 1) == 1) {
			viewHolder.setSubtitleView(createActionView((ViewGroup) viewHolder.itemView));
		}
		if ((viewType & 2) == 2) {
			viewHolder.menuButton.setVisibility(View.GONE);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}
		return viewHolder;
	}

	/**
	 * Positions at or past the end are ignored. Removing a header promotes the next row to header
	 * and gives it a date label from its own timestamp.
	 */
	public void removeItem(int position) {
		if (getItemCount() <= position) {
			return;
		}
		HistoryItem item = getItem(position);
		if (item.isHeader()) {
			if (getItemCount() > (position + 1)) {
				HistoryItem original = getItem(position + 1);
				original.setHeader(true);
				owner.setDateLabelFromMillis(original, original.getTimestamp());
			}
		}
		HistoryDatabase.getInstance(activity).deleteHistoryById(item.getRecordId());
		// A selected row gives its rank back before it leaves the list.
		if (item.getRank() > 0) toggleSelection(position);
		items.remove(position);
		notifyItemRemoved(position);
		owner.updatePageNumber();
	}

	// Released ranks are reused before a new rank is handed out.
	public boolean toggleSelection(int position) {
		// Deselecting returns the rank to pendingRanks. For example, selecting A, B and C gives
		// ranks 1, 2 and 3; deselecting B frees 2, so D then gets 2 and E gets 4. Returns the
		// row's new selected state.
		boolean added = false;
		HistoryItem item = getItem(position);
		if (item.getRank() > 0) {
			int rank = item.getRank();
			item.setRank(0);
			pendingRanks.add(rank);
			Collections.sort(pendingRanks);
			item.setSelected(false);
			--selectedCount;
		} else {
			for (int i = 0; i < pendingRanks.size(); i++) {
				if (pendingRanks.get(i) > 0) {
					item.setRank(pendingRanks.get(i));
					pendingRanks.remove(i);
					++selectedCount;
					added = true;
					break;
				}
			}
			if (!added) {
				++selectedCount;
				item.setRank(++nextRank);
			}
			item.setSelected(true);
		}
		return item.isSelected();
	}

	/**
	 * Clears every rank and selection flag and restarts numbering at 1, without notifying the
	 * RecyclerView.
	 */
	public void resetSelection() {
		nextRank = 0;
		selectedCount = 0;
		pendingRanks.clear();
		int n = items.size();
		for (int i = 0; i < n; i++) {
			HistoryItem item = items.get(i);
			item.setRank(0);
			item.setSelected(false);
		}
	}

	/**
	 * Changes the view type of every row, so rows already on screen keep their old layout until
	 * the adapter is notified.
	 */
	public void setSelectionMode(boolean selection) {
		selectionMode = selection;
		dataPending = false;
	}

	/**
	 * Compared against the lower-cased title in onBindViewHolder; an empty filter turns
	 * highlighting off.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	// Bit 1 marks a header row, bit 2 the selection layout.
	@Override
	public int getItemViewType(int position) {
		// A header row in selection mode gives 3; a plain row outside it gives 0.
		int value = 0;
		if (getItem(position).isHeader()) {
			value |= 1;
		}
		if (isSelectionMode()) {
			value |= 2;
		}
		return value;
	}
}
