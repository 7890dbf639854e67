/*
 * Builds the toolbar settings screen: a main list of three switches and up to five options, plus
 * sub-panels for editing buttons, reordering, size and opacity, each shown by hiding the main
 * list. Button state lives in the shared ToolbarController (sEdit), which hands out the order
 * string, labels and icons. IconListAdapter (cAdapter) holds one row per button, and both label
 * adapters are notified in step with it so their columns stay aligned. Switch and size changes go
 * into the host intent's extras, and order and opacity changes are saved when the page closes or
 * returns. checkRecycler must run on back press so sub-panel changes are saved and the main list
 * comes back.
 */
package app.settings;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.base.BasePage;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.ui2.DialogItemView;

import app.shared.LocaleUtils;
import app.shared.PageTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.HomeMenuFragment;

import net.belvavio.browser.R;
import ui.binding.BarSettingsBinding;

import app.list.SettingsAdapter;
import app.list.SettingItem;
import touch.RecyclerTouchListener;

public class SettingsPage extends BasePage implements RecyclerTouchListener.ItemClickListener {
	private RecyclerView aRecycler;
	private Activity mContext;
	private SettingsAdapter adapter7;
	private IconListAdapter cAdapter;
	private VerticalLabelAdapter cAdapter1, cAdapter2;
	private boolean nbnChange, fOrderChange;
	private Map<Integer, String> keyMap;
	private boolean sChange;
	private boolean sFixSwitch, sFix;
	private int sCombine, sOpa;
	private Integer hide;
	private BarSettingsBinding binding;
	private HomeMenuFragment settings;
	private ToolbarController sEdit;
	private SettingsAdapter aAdapter;

	private final String one = "0";
	private final String two = "1";
	private final String cut = "2";
	private final String RGB = "3";
	private final String OFFICIAL = "4";

	/**
	 * Handles the remove menu built in sPChange's long-press handler: group 1 marks a remove
	 * request, and the item id is the adapter position whose button value is passed to
	 * removeButton.
	 */
	private final MenuAdapter.OnItemClickListener kBM0;
	private final MenuAdapter.OnItemClickListener kBMK;

	public SettingsPage() {
		kBM0 = (popup, item) -> {
			popup.dismiss();
			int position = item.getItemId();
			if (item.getGroupId() == 1) nbnRun(sEdit.removeButton(cAdapter.getItem(position).getValue()));
		};

		// The group tells the target: -1 adds a button, below -1 a tap action, 0 and above a long-press action
		kBMK = (popup, item) -> {
			popup.dismiss();
			int key = item.getItemId();
			if (!fOrderChange) fOrderChange = true;
			// Groups below -1000 encode a position as -(position + 1001), so -1001 maps to row 0;
			// only the tap label row is refreshed in this branch, not the icon.
			if (item.getGroupId() < -1000) {
				int finalPosition = Math.abs(item.getGroupId()) - 1001;
				int side = cAdapter.getItem(finalPosition).getValue();
				sEdit.replaceButton(side, key);
				cAdapter.setItemTitle(finalPosition, keyMap.get(key));
				cAdapter1.notifyItemChanged(finalPosition);

				sPCheck(binding.tapLabels);
				return;
			}

			if (item.getGroupId() == -1) {
				cBCheck(key);
				return;
			}

			// sPChange sets the group to -(position + 2), so row 0 arrives as -2 and row 3 as -5,
			// and this line maps them back.
			if (item.getGroupId() < -1) {
				int finalPosition = Math.abs(item.getGroupId()) - 2;
				int side = cAdapter.getItem(finalPosition).getValue();

				// Key 26 is not placed in an existing slot: when it is absent, the tapped button
				// is removed and 26 goes through the add path instead.
				if (key == 26) {
					if (sEdit.hasItem(26)) MainActivity.sessionStore.showMessage(2131886151);
					else {
						nbnRun(sEdit.removeButton(side));
						cBCheck(key);
					}
					return;
				}

				sEdit.replaceButton(side, key);
				cAdapter.setItemTitle(finalPosition, keyMap.get(key));
				cAdapter.setItemIconRes(finalPosition, sEdit.iconResId(key));
				cAdapter.notifyItemChanged(finalPosition);
				cAdapter1.notifyItemChanged(finalPosition);

				sPCheck(binding.tapLabels);
				return;
			}

			// For groups of 0 and above the group is the row position itself, as set by sLPChange.
			int finalPosition = item.getGroupId();
			int finalSide = cAdapter.getItem(finalPosition).getValue(), finalKey = key;
			// Key 0, the first menu entry, is swapped for a per-slot default: slot 2 becomes 31,
			// slot 4 becomes 12, and an unlisted slot becomes -1.
			if (key == 0) {
				if (finalSide == 0) finalKey = 1;
				else if (finalSide == 2) finalKey = 31;
				else if (finalSide == 3) finalKey = 32;
				else if (finalSide == 4) finalKey = 12;
				else finalKey = -1;
			}

			sEdit.setItemVariant(finalSide, finalKey);

			cAdapter.setItemSubtitle(item.getGroupId(), keyMap.get(finalKey));
			cAdapter.notifyItemChanged(item.getGroupId());
			cAdapter2.notifyItemChanged(item.getGroupId());

			sPCheck(binding.longPressLabels);
		};
	}

	/**
	 * Adds a button for key unless sEdit already has it. Keys below 28 are looked up shifted down
	 * by 22, so key 23 checks item 1. The preview height falls back to RPM() when the adapter has
	 * no height yet.
	 */
	private void cBCheck(int key) {
		if (sEdit.hasItem(key < 28 ? key - 22 : key)) MainActivity.sessionStore.showMessage(2131886151);
		else {
			int side = sEdit.addItem(key);
			int total = cAdapter.getItemHeight();

			sEdit.setHeight(total == 0 ? RPM() : total);
			// A negative side means addItem placed nothing, so the adapters and spans are left
			// alone.
			if (side > -1) {
				int count = sEdit.itemCount();
				setS(count);
				// A side above 5 goes in at getItemCount() - 2; any other side goes to the front,
				// and all three adapters must get the same insert so rows stay aligned.
				int finalSP = side > 5 ? cAdapter.getItemCount() - 2 : 0;

				cAdapter.insertItemWithLabels(finalSP, sEdit.iconResId(key), side, new IntPair(key, -1));
				cAdapter.notifyItemInserted(finalSP);
				cAdapter1.notifyItemInserted(finalSP);
				cAdapter2.notifyItemInserted(finalSP);
				sPCheck(binding.tapLabels);
				sPCheck(binding.longPressLabels);
				// Same limits as in sP: removal needs more than two buttons, and adding stops at
				// eight.
				if (count > 2 && sEdit.canRemove()) binding.removeButton.setVisibility(View.VISIBLE);
				if (count > 7) binding.addButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows every label numbered from 0, with a check on the stored last function, and saves the
	 * chosen key at once through sEdit.
	 */
	private void sODM(View v) {
		if (keyMap == null) keyMap = sEdit.getLabels();
		MenuAdapter oBM = new MenuAdapter(mContext);
		int keyFPosition = 0;
		for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
			oBM.addMenuItem(entry.getKey(), keyFPosition, null, String.format(LocaleUtils.locale, "%d", keyFPosition) + ". " + entry.getValue(), null);
			keyFPosition++;
		}
		oBM.showCheckIcon(oBM.getGroupId(), sEdit.loadLastFunction());

		oBM.setOnItemClickListener((g, oItem) -> {
			g.dismiss();
			sEdit.setLastFunction(oItem.getItemId());
		});
		oBM.showAt(v, Gravity.END);
	}

	/**
	 * Maps opacity onto the seek bar in steps of 10: sOpa 70 gives progress 7, and an sOpa of 75
	 * is shown as 7 because of integer division. The value is saved only in removeView.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void showOpacity() {
		settings.binding.title.setText(2131886182);
		aRecycler.setVisibility(View.GONE);
		binding.opacitySeekBar.setProgress(sOpa / 10);
		String text = sOpa + "%";
		binding.opacityText.setText(text);
		binding.opacityLayout.setVisibility(View.VISIBLE);
		binding.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging overwrites sOpa at once, so progress 4 stores 40 and shows 40%.
				sOpa = progress * 10;
				binding.opacityText.setText(String.format(LocaleUtils.locale, "%d%%", sOpa));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	/**
	 * Edit panel: a single IconListAdapter drives both button bars, and two label adapters show
	 * tap and long-press names for the same rows. sPCot fills the rows from sEdit's order, and the
	 * touch handlers then route menu picks to kBMK and kBM0.
	 */
	private void sP() {
		settings.binding.title.setText(2131886178);
		aRecycler.setVisibility(View.GONE);
		binding.editLayout.setVisibility(View.VISIBLE);
		if (keyMap == null) keyMap = sEdit.getLabels();
		cAdapter = new IconListAdapter(mContext, keyMap);
		cAdapter1 = new VerticalLabelAdapter(true);
		cAdapter2 = new VerticalLabelAdapter(false);

		cAdapter1.setItems(cAdapter.getAllItems());
		cAdapter2.setItems(cAdapter.getAllItems());
		binding.tapLabels.setAdapter(cAdapter1);
		binding.longPressLabels.setAdapter(cAdapter2);
		binding.tapBar.setAdapter(cAdapter);
		binding.longPressBar.setAdapter(cAdapter);

		int count = sEdit.itemCount();
		if (count > 2 && sEdit.canRemove()) binding.removeButton.setVisibility(View.VISIBLE);
		if (count > 7) binding.addButton.setVisibility(View.GONE);

		sPCot(binding.tapBar);
		sPCot(binding.longPressBar);
		sPChange(binding.tapBar);
		sLPChange(binding.longPressBar);
	}

	/**
	 * Size panel: a preview bar at the chosen scale and a list of six sizes from 100 to 150
	 * percent. An unsaved pick in hide takes priority over the stored size.
	 */
	private void showSize() {
		settings.binding.title.setText(2131886185);
		aRecycler.setVisibility(View.GONE);
		binding.sizeLayout.setVisibility(View.VISIBLE);

		int bottomSize;
		if (hide == null) bottomSize = Settings.getBottomSize();
		else bottomSize = hide;
		// With bottomSize 120, the height is 35 dp in pixels times 120 / 100, so 42 dp.
		int size = Settings.dpToPx(35.0F) * bottomSize / 100;

		if (keyMap == null) keyMap = sEdit.getLabels();
		cAdapter = new IconListAdapter(mContext, keyMap);
		cAdapter.setItemHeight(size);
		binding.sizePreview.setAdapter(cAdapter);
		sPCot(binding.sizePreview);

		adapter7.setSelected(String.valueOf(bottomSize));

		// The option list is cleared and refilled on each visit so options do not pile up when the
		// panel is reopened.
		int count = adapter7.getItemCount();
		adapter7.clearItems();
		adapter7.notifyItemRangeRemoved(0, count);

		String text = settings.getString(2131886186);
		adapter7.addOption(text, "100");

		String text2 = String.format(settings.getString(2131886187), 1, 110);
		adapter7.addOption(text2, "110");

		String text4 = String.format(settings.getString(2131886187), 2, 120);
		adapter7.addOption(text4, "120");
		String text6 = String.format(settings.getString(2131886187), 3, 130);
		adapter7.addOption(text6, "130");

		String text8 = String.format(settings.getString(2131886187), 4, 140);
		adapter7.addOption(text8, "140");

		String text10 = String.format(settings.getString(2131886187), 5, 150);
		adapter7.addOption(text10, "150");

		int size2 = adapter7.getItemCount();
		adapter7.notifyItemRangeInserted(0, size2);
	}

	/**
	 * Order panel: rows come from sEdit's order and can be dragged. A move only sets nbnChange,
	 * and the new order is applied after confirmation in checkRecycler.
	 */
	private void showOrder() {
		settings.binding.title.setText(2131886179);
		aRecycler.setVisibility(View.GONE);
		binding.orderLayout.setVisibility(View.VISIBLE);

		if (keyMap == null) keyMap = sEdit.getLabels();
		cAdapter = new IconListAdapter(mContext, keyMap);

		binding.orderList.setAdapter(cAdapter);
		sPCot(binding.orderList);

		setDragHelper(binding.orderList);
	}

	/**
	 * Tap handler on the tap bar. Slots 1 to 5 are fixed and open nothing. Slot 0 offers keys 22
	 * and 1 only, and other slots offer every label after the first entry, numbered from 1.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void sPChange(RecyclerView rec) {
		rec.setOnTouchListener(new RecyclerTouchListener(rec, (v, position) -> {
			int side = cAdapter.getItem(position).getValue();
			if (side != 0 && side < 6) return;

			int finalPosition = 0 - (position + 2);
			MenuAdapter kBM = new MenuAdapter(mContext);
			kBM.setGroupId(finalPosition);

			int keyFPosition = 1;
			if (side == 0) {
				kBM.addMenuItem(22, 0, null, String.format(LocaleUtils.locale, "%d", 1) + ". " + settings.getString(2131886359), null);
				kBM.addMenuItem(1, 1, null, String.format(LocaleUtils.locale, "%d", 2) + ". " + settings.getString(R.string.homepage), null);
			} else for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				if (keyFPosition > 1) kBM.addMenuItem(entry.getKey(), keyFPosition - 1, null, String.format(LocaleUtils.locale, "%d", keyFPosition - 1) + ". " + entry.getValue(), null);
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.showAt(v, Gravity.BOTTOM);
		}, (v, position) -> {
			// Long press offers removal only when more than two buttons exist and the row's slot
			// is not 5; it returns true either way so the touch is consumed.
			if (sEdit.itemCount() > 2 && cAdapter.getItem(position).getValue() != 5) {
				int finalPosition = position;
				MenuAdapter kBM = new MenuAdapter(mContext);
				kBM.setGroupId(1);
				kBM.addItemWithTitle(finalPosition, finalPosition, mContext.getString(2131886240));
				kBM.setOnItemClickListener(kBM0);
				kBM.showAt(v, Gravity.BOTTOM);
			}
			return true;
		}));

		// Lists labels after the first entry. When countVisibleSlots reports 4 or more, the loop
		// stops after the fifth listed entry (keyFPosition 6).
		binding.addButton.setOnClickListener(v -> {
			int side = sEdit.countVisibleSlots();
			MenuAdapter kBM = new MenuAdapter(mContext);
			kBM.setGroupId(-1);
			int keyFPosition = 1;
			for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				if (keyFPosition > 1) {
					kBM.addMenuItem(entry.getKey(), keyFPosition - 1, null, String.format(LocaleUtils.locale, "%d", keyFPosition - 1) + ". " + entry.getValue(), null);
					if (side >= 4 && keyFPosition == 6) break;
				}
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.showAt(v, Gravity.BOTTOM);
		});

		// nextFreeId supplies the position to drop, and nbnRun ignores negative results.
		binding.removeButton.setOnClickListener(v -> nbnRun(sEdit.nextFreeId()));
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setDragHelper(RecyclerView view) {
		ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(48, 0) {
			@Override
			public void onSwiped(RecyclerView.ViewHolder holder, int direction) {}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
				int from = holder.getAdapterPosition();
				int to = target.getAdapterPosition();
				// The backing list is swapped in place, so cAdapter.getItems() already holds the
				// new order when checkRecycler reads it.
				Collections.swap(cAdapter.getItems(), from, to);
				cAdapter.notifyItemMoved(from, to);
				nbnChange = true;
				return true;
			}
		});
		helper.attachToRecyclerView(view);
		cAdapter.setDragHelper(helper);
		cAdapter.notifyItemRangeChanged(0, cAdapter.getItemCount());
	}

	/**
	 * Same formula as showSize: the scaled preview height, using the pending hide value if one was
	 * picked.
	 */
	private int RPM() {
		int bottomSize;
		if (hide == null) bottomSize = Settings.getBottomSize();
		else bottomSize = hide;

		return Settings.dpToPx(35.0F) * bottomSize / 100;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void sLPChange(RecyclerView rec) {
		rec.setOnTouchListener(new RecyclerTouchListener(rec, (v, position) -> {
			if (keyMap == null) keyMap = sEdit.getLabels();
			MenuAdapter kBM = new MenuAdapter(mContext);
			kBM.setGroupId(position);
			int keyFPosition = 0;
			for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				kBM.addMenuItem(entry.getKey(), keyFPosition, null, String.format(LocaleUtils.locale, "%d", keyFPosition) + ". " + entry.getValue(), null);
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.showAt(v, Gravity.BOTTOM);
		}));
	}

	/**
	 * Removes the row at position from cAdapter after sEdit has already dropped it, then updates
	 * spans and buttons from the new count. A negative position means nothing was removed and
	 * nothing happens.
	 */
	private void nbnRun(int position) {
		if (position > -1) {
			if (!fOrderChange) fOrderChange = true;
			cAdapter.removeItem(position);
			cAdapter.notifyItemRemoved(position);
			cAdapter1.notifyItemRemoved(position);
			cAdapter2.notifyItemRemoved(position);
			sPCheck(binding.tapLabels);
			sPCheck(binding.longPressLabels);

			int count = sEdit.itemCount();
			setS(count);
			if (!sEdit.canRemove() || count < 3) binding.removeButton.setVisibility(View.GONE);
			if (count < 8) {
				binding.addButton.setVisibility(View.VISIBLE);
				// When the add button comes back and item 6 exists, its row at the index of '6' in
				// the order string gets its icon and value refreshed from item 6's action; an
				// index of 0 or -1 is skipped.
				if (sEdit.hasItem(6)) {
					int index = sEdit.getOrder().indexOf("6");
					if (index > 0) {
						IconListAdapter.Item item = cAdapter.getItem(index);
						item.setIconRes(sEdit.iconResId(sEdit.getItem(6).getAction()));
						item.setValue(6);
						cAdapter.notifyItemChanged(index);
					}
				}
			}
		}
	}

	/**
	 * Each bar gets one column per button, so with five buttons all four grids get span 5.
	 */
	private void setS(int count) {
		setSpan(binding.tapBar, count);
		setSpan(binding.longPressBar, count);
		setSpan(binding.tapLabels, count);
		setSpan(binding.longPressLabels, count);
	}

	private void setSpan(RecyclerView view, int count) {
		GridLayoutManager gridLayouaManager = (GridLayoutManager) view.getLayoutManager();
		if (gridLayouaManager != null) gridLayouaManager.setSpanCount(count);
	}

	/**
	 * Waits for one layout pass, then sets the list's height to its tallest child; the listener
	 * removes itself first so it runs once. With no children the height becomes 0.
	 */
	private void sPCheck(RecyclerView rec) {
		rec.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rec.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int max = 0;
				for (int i = 0; i < rec.getChildCount(); i++) {
					View childView = rec.getChildAt(i);
					max = Math.max(max, childView.getHeight());
				}
				ViewGroup.LayoutParams layoutParams = rec.getLayoutParams();
				layoutParams.height = max;
				rec.requestLayout();
			}
		});
	}

	/**
	 * Goes back to the main list and clears nbnChange, which drops any drag order not yet
	 * confirmed; fOrderChange is left for checkRecycler.
	 */
	private void resetView() {
		nbnChange = false;
		aRecycler.setVisibility(View.VISIBLE);
		binding.sizeLayout.setVisibility(View.GONE);
		binding.opacityLayout.setVisibility(View.GONE);
		binding.orderLayout.setVisibility(View.GONE);
		binding.editLayout.setVisibility(View.GONE);
		settings.binding.title.setText(R.string.set_navigation);
	}

	/**
	 * Rebuilds cAdapter from sEdit's order string. Each character minus 48 ('0') gives a slot
	 * digit, so "0162" gives rows for slots 0, 1, 6 and 2 and a span of 4. Only single-digit slots
	 * fit this encoding.
	 */
	private void sPCot(RecyclerView view) {
		int size = cAdapter.getItemCount();
		cAdapter.clearItems();

		cAdapter.notifyItemRangeRemoved(0, size);

		String code = sEdit.getOrder();
		for (int i = 0; i < code.length(); i++) {
			int count = code.charAt(i) - 48;
			IntPair dItem = sEdit.getItem(count);
			cAdapter.addItemWithLabels(sEdit.iconResId(dItem.getAction()), count, dItem);
		}

		cAdapter.notifyItemRangeInserted(0, cAdapter.getItemCount());

		GridLayoutManager gridLayouaManager = (GridLayoutManager) view.getLayoutManager();
		if (gridLayouaManager != null) {
			gridLayouaManager.setSpanCount(code.length());
			gridLayouaManager.requestLayout();
		}

		// The label adapters exist only after sP has run, so the size and order panels skip these
		// rows.
		if (cAdapter1 != null) {
			GridLayoutManager gridLayouaManager2 = (GridLayoutManager) binding.tapLabels.getLayoutManager();
			if (gridLayouaManager2 != null) {
				gridLayouaManager2.setSpanCount(code.length());
				gridLayouaManager2.requestLayout();
			}
			sPCheck(binding.tapLabels);
		}
		if (cAdapter2 != null) {
			GridLayoutManager gridLayouaManager2 = (GridLayoutManager) binding.longPressLabels.getLayoutManager();
			if (gridLayouaManager2 != null) {
				gridLayouaManager2.setSpanCount(code.length());
				gridLayouaManager2.requestLayout();
			}
			sPCheck(binding.longPressLabels);
		}
	}

	@Override
	public void onItemClick(View v, int position) {
		// A null value becomes "", which matches no case, so the click does nothing.
		String pos = java.util.Objects.toString(aAdapter.getItem(position).getValue(), "");
		switch (pos) {
			case one -> sP();
			case two -> showOrder();
			case cut -> showSize();
			case RGB -> showOpacity();
			case OFFICIAL -> sODM(v);
		}
	}

	/**
	 * Back handler: returns true when a sub-panel was open and handles its pending changes first.
	 * Edits (fOrderChange) are saved at once and take priority; a drag reorder (nbnChange) needs a
	 * confirm dialog.
	 */
	public boolean checkRecycler() {
		boolean getC = aRecycler.getVisibility() == View.GONE;

		if (getC) {
			if (fOrderChange) {
				fOrderChange = false;
				Settings.setBOrder0(sEdit.getOrder());
				Settings.putPageMap("bFun", sEdit.getItems());
				resetView();
			} else if (nbnChange) {
				DialogItemView dBuilder = new DialogItemView(getContext(), 2131886597);
				dBuilder.setClickListeners(v -> {
					StringBuilder order = new StringBuilder();
					final List<IconListAdapter.Item> fList = cAdapter.getItems();
					// Joins each row's slot value, so rows for slots 2, 0 and 1 give "201"; the
					// order is written only when it differs from sEdit's.
					for (int i = 0; i < fList.size(); i++) order.append(fList.get(i).getValue());
					if (!order.toString().equals(sEdit.getOrder())) {
						sEdit.setOrder(order.toString());
						sEdit.reorder(order.toString());
						Settings.setBOrder0(order.toString());
					}
					dBuilder.dismiss();
				}, v -> dBuilder.dismiss());
				// Both buttons dismiss the dialog, so resetView runs after either choice; because
				// it cannot be cancelled, the user must pick one.
				dBuilder.setOnDismissListener(this::resetView);
				dBuilder.setCancelable(false);
				dBuilder.show();
			} else resetView();
		}
		return getC;
	}

	@Override
	public void attach(ScreenHost view) {
		super.attach(view);
		settings = (HomeMenuFragment) view;
		mContext = view.getActivity();
	}

	@Override
	public void onInit() {
		// Each value is read from the intent first and then from stored settings, so changes made
		// earlier with this intent survive reopening the page.
		sChange = settings.intent.getBooleanExtra("bar", false);
		sFix = settings.intent.getBooleanExtra("tFixSwitch", Settings.isTFixSwitch());
		sCombine = settings.intent.getIntExtra("tCombine", Settings.getTCombine());
		sFixSwitch = settings.intent.getBooleanExtra("fixSwitch", Settings.isFixSwitch());
		sOpa = settings.intent.getIntExtra("bottomOpa", Settings.getBottomOpa());
		sEdit = MainActivity.getInstance().getToolbarController();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup box) {
		binding = BarSettingsBinding.inflate(inflater, box, false);
		PageTools.registerLayoutListener(binding.getRoot());

		// The main list is built in code and added to the container, and its GONE state is how
		// checkRecycler tells that a sub-panel is open.
		aRecycler = new RecyclerView(new ContextThemeWrapper(mContext, R.style.Theme_Browser_Google));
		aRecycler.setLayoutManager(new LinearLayoutManager(mContext));
		aRecycler.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
		aRecycler.setItemAnimator(null);
		aRecycler.setBackgroundColor(MainActivity.sessionStore.getThemeData(2130969220));
		binding.container.addView(aRecycler);

		aAdapter = new SettingsAdapter(getContext());

		SettingItem oBDS = new SettingItem(getString(2131886668), "");
		oBDS.setChecked(sFix);
		// Each switch writes its value plus a matching "@" flag and sets sChange, so removeView
		// marks the bar as changed.
		oBDS.setOnCheckedChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("tFixSwitch", isChecked);
			settings.intent.putExtra("tFixSwitch@", true);
		});
		aAdapter.addItem(oBDS);

		oBDS = new SettingItem(settings.getString(2131886669), "");
		oBDS.setChecked(sCombine == 1);
		oBDS.setOnCheckedChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("tCombine", isChecked ? 1 : 0);
			settings.intent.putExtra("tCombine@", true);
		});
		aAdapter.addItem(oBDS);

		oBDS = new SettingItem(getString(2131886183), "");
		oBDS.setChecked(sFixSwitch);
		oBDS.setOnCheckedChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("fixSwitch", isChecked);
			settings.intent.putExtra("fixSwitch@", true);
		});
		aAdapter.addItem(oBDS);

		aAdapter.addOptionRes(2131886178, one);
		aAdapter.addOptionRes(2131886179, two);
		aAdapter.addOptionRes(2131886185, cut);
		aAdapter.addOptionRes(2131886182, RGB);
		// The last option is added only on SDK 35 and below.
		if (Build.VERSION.SDK_INT <= 35)
			aAdapter.addOption(mContext.getString(2131886161) + " (Android)", OFFICIAL);

		aRecycler.setAdapter(aAdapter);
		aRecycler.setOnTouchListener(new RecyclerTouchListener(aRecycler, this));

		adapter7 = new SettingsAdapter(mContext);
		binding.sizeList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
		binding.sizeList.setItemAnimator(null);
		binding.sizeList.setAdapter(adapter7);

		// Picking a size stores it in hide and the intent, then resizes the preview. The cAdapter
		// here is the one showSize built, since this list appears only in that panel.
		binding.sizeList.setOnTouchListener(new RecyclerTouchListener(binding.sizeList, (v, i) -> {
			hide = Integer.parseInt(adapter7.getItem(i).getValue());
			sChange = true;
			settings.intent.putExtra("bottomSize@", true);
			settings.intent.putExtra("bottomSize", hide);

			int size = RPM();

			adapter7.setSelected(String.valueOf(hide));
			adapter7.notifyItemRangeChanged(0, adapter7.getItemCount());
			cAdapter.setItemHeight(size);
			cAdapter.notifyItemRangeChanged(0, cAdapter.getItemCount());
		}));

		return binding.getRoot();
	}

	@Override
	public void removeView() {
		// opacityText gets text only from showOpacity, so opacity is written only if that panel
		// was opened.
		if (!binding.opacityText.getText().toString().isEmpty()) {
			sChange = true;
			settings.intent.putExtra("bottomSize@", true);
			settings.intent.putExtra("bottomOpa", sOpa);
		}

		// "bar" is set only when some setting changed on this page or was already flagged in
		// onInit.
		if (sChange) settings.intent.putExtra("bar", true);

		super.removeView();
		PageTools.unregisterLayoutListener(binding.getRoot());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);

		settings.binding.title.setText(R.string.set_navigation);
		// In right-to-left locales the order list is set RTL to match the toolbar's reading
		// direction.
		if (LocaleUtils.isRtl()) binding.orderList.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	}
}
