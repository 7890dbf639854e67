package app.settings;

import core.Config;
import core.PageContainer;

import app.base.BasePage;

import popup.ListPopup;
import popup.PopupItem;

import dialog.ConfirmDialog;

import util.LocaleUtil;
import util.ViewRegistry;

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
import net.belvavio.browser.SettingsScreen;

import databinding.BarSettingsBinding;

import list.ItemAdapter;
import list.ItemTouchListener;
import list.ListItem;

public class SettingsPage extends BasePage implements ItemTouchListener.OnItemClickListener {
	private RecyclerView aRecycler;
	private Activity mContext;
	private ItemAdapter adapter7;
	private BarAdapter cAdapter;
	private LabelAdapter cAdapter1, cAdapter2;
	private boolean nbnChange, fOrderChange;
	private Map<Integer, String> keyMap;
	private boolean sChange;
	private boolean sFixSwitch, sFix;
	private int sCombine, sOpa;
	private Integer hide;
	private BarSettingsBinding binding;
	private SettingsScreen settings;
	private BarEditor sEdit;
	private ItemAdapter aAdapter;

	private final String one = "0";
	private final String two = "1";
	private final String cut = "2";
	private final String RGB = "3";
	private final String OFFICIAL = "4";

	private final ListPopup.OnItemClickListener kBM0;
	private final ListPopup.OnItemClickListener kBMK;

	public SettingsPage() {
		kBM0 = (popup, item) -> {
			popup.dismiss();
			int position = item.getId();
			if (item.getGroup() == 1) nbnRun(sEdit.removeBySide(cAdapter.getItem(position).getSide()));
		};

		// The group tells the target: -1 adds a button, below -1 a tap action, 0 and above a long-press action
		kBMK = (popup, item) -> {
			popup.dismiss();
			int key = item.getId();
			if (!fOrderChange) fOrderChange = true;
			if (item.getGroup() < -1000) {
				int finalPosition = Math.abs(item.getGroup()) - 1001;
				int side = cAdapter.getItem(finalPosition).getSide();
				sEdit.setTapAction(side, key);
				cAdapter.setTapLabel(finalPosition, keyMap.get(key));
				cAdapter1.k(finalPosition);

				sPCheck(binding.tapLabels);
				return;
			}

			if (item.getGroup() == -1) {
				cBCheck(key);
				return;
			}

			if (item.getGroup() < -1) {
				int finalPosition = Math.abs(item.getGroup()) - 2;
				int side = cAdapter.getItem(finalPosition).getSide();

				// Key 26 is never set as a tap action on an existing button: it is refused if
				// already on the bar, otherwise this button is removed and key 26 is added as a
				// new one.
				if (key == 26) {
					if (sEdit.contains(26)) MainActivity.ui.showToast(2131886151);
					else {
						nbnRun(sEdit.removeBySide(side));
						cBCheck(key);
					}
					return;
				}

				sEdit.setTapAction(side, key);
				cAdapter.setTapLabel(finalPosition, keyMap.get(key));
				cAdapter.setIcon(finalPosition, sEdit.getIcon(key));
				cAdapter.k(finalPosition);
				cAdapter1.k(finalPosition);

				sPCheck(binding.tapLabels);
				return;
			}

			int finalPosition = item.getGroup();
			int finalSide = cAdapter.getItem(finalPosition).getSide(), finalKey = key;
			// Key 0 on long press does not store 0; it becomes a per-side default (side 0 → 1, 2 →
			// 31, 3 → 32, 4 → 12), and any other side gets -1.
			if (key == 0) {
				if (finalSide == 0) finalKey = 1;
				else if (finalSide == 2) finalKey = 31;
				else if (finalSide == 3) finalKey = 32;
				else if (finalSide == 4) finalKey = 12;
				else finalKey = -1;
			}

			sEdit.setLongPressAction(finalSide, finalKey);

			cAdapter.setLongPressLabel(item.getGroup(), keyMap.get(finalKey));
			cAdapter.k(item.getGroup());
			cAdapter2.k(item.getGroup());

			sPCheck(binding.longPressLabels);
		};
	}

	private void cBCheck(int key) {
		// Keys below 28 are checked as key - 22, so key 26 is looked up as 4; keys from 28 up are
		// looked up unchanged.
		if (sEdit.contains(key < 28 ? key - 22 : key)) MainActivity.ui.showToast(2131886151);
		else {
			int side = sEdit.addButton(key);
			int total = cAdapter.getItemHeight();

			// A height of 0 means no height is known yet, so the computed size from RPM() is used.
			sEdit.setButtonHeight(total == 0 ? RPM() : total);
			if (side > -1) {
				int count = sEdit.getButtonCount();
				setS(count);
				// A side above 5 goes in at cAdapter.e() - 2; any other side goes to the front,
				// and all three adapters must get the same insert so rows stay aligned.
				int finalSP = side > 5 ? cAdapter.e() - 2 : 0;

				cAdapter.insert(finalSP, sEdit.getIcon(key), side, new BarButton(key, -1));
				cAdapter.l(finalSP);
				cAdapter1.l(finalSP);
				cAdapter2.l(finalSP);
				sPCheck(binding.tapLabels);
				sPCheck(binding.longPressLabels);
				// The bar keeps between 3 and 8 buttons: removal is offered only above 2, and
				// adding stops at 8; nbnRun applies the reverse limits.
				if (count > 2 && sEdit.canRemove()) binding.removeButton.setVisibility(View.VISIBLE);
				if (count > 7) binding.addButton.setVisibility(View.GONE);
			}
		}
	}

	private void sODM(View v) {
		if (keyMap == null) keyMap = sEdit.getActionNames();
		ListPopup oBM = new ListPopup(mContext);
		int keyFPosition = 0;
		for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
			// Action choices are numbered from 0 in keyMap order, and the current selection is
			// marked.
			oBM.addItem(entry.getKey(), keyFPosition, null, String.format(LocaleUtil.locale, "%d", keyFPosition) + ". " + entry.getValue(), null);
			keyFPosition++;
		}
		PopupItem oMTask = oBM.findItem(sEdit.getSelectedOption());
		if (oMTask != null) oMTask.setMark(oBM.getMark());

		oBM.setOnItemClickListener((g, oItem) -> {
			g.dismiss();
			sEdit.setSelectedOption(oItem.getId());
		});
		oBM.show(v, Gravity.END);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void showOpacity() {
		settings.header.title.setText(2131886182);
		aRecycler.setVisibility(View.GONE);
		// Progress is in steps of 10%, so 70% shows as 7 and a stored 75 is truncated to 7.
		binding.opacitySeekBar.setProgress(sOpa / 10);
		String text = sOpa + "%";
		binding.opacityText.setText(text);
		binding.opacityLayout.setVisibility(View.VISIBLE);
		binding.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sOpa = progress * 10;
				binding.opacityText.setText(String.format(LocaleUtil.locale, "%d%%", sOpa));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void sP() {
		settings.header.title.setText(2131886178);
		aRecycler.setVisibility(View.GONE);
		binding.editLayout.setVisibility(View.VISIBLE);
		if (keyMap == null) keyMap = sEdit.getActionNames();
		cAdapter = new BarAdapter(mContext, keyMap);
		cAdapter1 = new LabelAdapter(true);
		cAdapter2 = new LabelAdapter(false);

		cAdapter1.setItems(cAdapter.getData());
		cAdapter2.setItems(cAdapter.getData());
		binding.tapLabels.setAdapter(cAdapter1);
		binding.longPressLabels.setAdapter(cAdapter2);
		binding.tapBar.setAdapter(cAdapter);
		binding.longPressBar.setAdapter(cAdapter);

		int count = sEdit.getButtonCount();
		if (count > 2 && sEdit.canRemove()) binding.removeButton.setVisibility(View.VISIBLE);
		if (count > 7) binding.addButton.setVisibility(View.GONE);

		sPCot(binding.tapBar);
		sPCot(binding.longPressBar);
		sPChange(binding.tapBar);
		sLPChange(binding.longPressBar);
	}

	private void showSize() {
		settings.header.title.setText(2131886185);
		aRecycler.setVisibility(View.GONE);
		binding.sizeLayout.setVisibility(View.VISIBLE);

		int bottomSize;
		if (hide == null) bottomSize = Config.getBottomSize();
		else bottomSize = hide;
		int size = Config.dpToPx(35.0F) * bottomSize / 100;

		if (keyMap == null) keyMap = sEdit.getActionNames();
		cAdapter = new BarAdapter(mContext, keyMap);
		cAdapter.setItemHeight(size);
		binding.sizePreview.setAdapter(cAdapter);
		sPCot(binding.sizePreview);

		adapter7.setSelected(String.valueOf(bottomSize));

		int count = adapter7.e();
		adapter7.clear();
		adapter7.q(0, count);

		String text = settings.text(2131886186);
		ListItem oBDS = new ListItem(text, "100");
		adapter7.add(oBDS);

		// Each choice passes its index and percent to the string, covering 110 to 150 in steps of
		// 10; "100" is the default entry.
		String text2 = String.format(settings.text(2131886187), 1, 110);
		ListItem dSwitch2 = new ListItem(text2, "110");
		adapter7.add(dSwitch2);

		String text4 = String.format(settings.text(2131886187), 2, 120);
		ListItem dSwitch3 = new ListItem(text4, "120");
		adapter7.add(dSwitch3);
		String text6 = String.format(settings.text(2131886187), 3, 130);
		ListItem dSwitch4 = new ListItem(text6, "130");
		adapter7.add(dSwitch4);

		String text8 = String.format(settings.text(2131886187), 4, 140);
		ListItem dSwitch5 = new ListItem(text8, "140");
		adapter7.add(dSwitch5);

		String text10 = String.format(settings.text(2131886187), 5, 150);
		ListItem dSwitch6 = new ListItem(text10, "150");
		adapter7.add(dSwitch6);

		int size2 = adapter7.e();
		adapter7.p(0, size2);
	}

	private void showOrder() {
		settings.header.title.setText(2131886179);
		aRecycler.setVisibility(View.GONE);
		binding.orderLayout.setVisibility(View.VISIBLE);

		if (keyMap == null) keyMap = sEdit.getActionNames();
		cAdapter = new BarAdapter(mContext, keyMap);

		binding.orderList.setAdapter(cAdapter);
		sPCot(binding.orderList);

		setDragHelper(binding.orderList);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void sPChange(RecyclerView rec) {
		rec.setOnTouchListener(new ItemTouchListener(rec, (v, position) -> {
			int side = cAdapter.getItem(position).getSide();
			// Only side 0 and sides 6 and above take a tap-action change; taps on sides 1 to 5 do
			// nothing.
			if (side != 0 && side < 6) return;

			int finalPosition = 0 - (position + 2);
			ListPopup kBM = new ListPopup(mContext);
			kBM.setGroup(finalPosition);

			int keyFPosition = 1;
			// Side 0 offers just two choices; other sides get every action except the first keyMap
			// entry, numbered from 1.
			if (side == 0) {
				kBM.addItem(22, 0, null, String.format(LocaleUtil.locale, "%d", 1) + ". " + settings.text(2131886359), null);
				kBM.addItem(1, 1, null, String.format(LocaleUtil.locale, "%d", 2) + ". " + settings.text(2131886405), null);
			} else for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				if (keyFPosition > 1) kBM.addItem(entry.getKey(), keyFPosition - 1, null, String.format(LocaleUtil.locale, "%d", keyFPosition - 1) + ". " + entry.getValue(), null);
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.show(v, Gravity.BOTTOM);
		}, (v, position) -> {
			// Removal is offered only while more than 2 buttons remain and never for side 5.
			if (sEdit.getButtonCount() > 2 && cAdapter.getItem(position).getSide() != 5) {
				int finalPosition = position;
				ListPopup kBM = new ListPopup(mContext);
				kBM.setGroup(1);
				kBM.addOption(finalPosition, finalPosition, mContext.getString(2131886240));
				kBM.setOnItemClickListener(kBM0);
				kBM.show(v, Gravity.BOTTOM);
			}
			return true;
		}));

		binding.addButton.setOnClickListener(v -> {
			int side = sEdit.getLevel();
			ListPopup kBM = new ListPopup(mContext);
			kBM.setGroup(-1);
			int keyFPosition = 1;
			for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				if (keyFPosition > 1) {
					kBM.addItem(entry.getKey(), keyFPosition - 1, null, String.format(LocaleUtil.locale, "%d", keyFPosition - 1) + ". " + entry.getValue(), null);
					// At level 4 or higher the list stops after the fifth offered action (counter
					// 6, since the first entry is skipped).
					if (side >= 4 && keyFPosition == 6) break;
				}
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.show(v, Gravity.BOTTOM);
		});

		binding.removeButton.setOnClickListener(v -> nbnRun(sEdit.removeLast()));
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setDragHelper(RecyclerView view) {
		// 48 is ItemTouchHelper.START | END, so rows drag horizontally following layout direction,
		// which onViewCreated sets to RTL where needed; swipe is off.
		ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(48, 0) {
			@Override
			public void B(RecyclerView.ViewHolder holder, int direction) {}

			@Override
			public boolean r() {
				return false;
			}

			@Override
			public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
				int from = holder.k();
				int to = target.k();
				Collections.swap(cAdapter.getItems(), from, to);
				cAdapter.m(from, to);
				// Setting nbnChange makes leaving the order page ask whether to save the new
				// order.
				nbnChange = true;
				return true;
			}
		});
		helper.m(view);
		cAdapter.setTouchHelper(helper);
		cAdapter.n(0, cAdapter.e());
	}

	/**
	 * Preview height is 35dp scaled by the size percentage; if 35dp is 105px, 120% gives 105 * 120
	 * / 100 = 126px. A size picked on this page wins over the stored one.
	 */
	private int RPM() {
		int bottomSize;
		if (hide == null) bottomSize = Config.getBottomSize();
		else bottomSize = hide;

		return Config.dpToPx(35.0F) * bottomSize / 100;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void sLPChange(RecyclerView rec) {
		rec.setOnTouchListener(new ItemTouchListener(rec, (v, position) -> {
			if (keyMap == null) keyMap = sEdit.getActionNames();
			ListPopup kBM = new ListPopup(mContext);
			kBM.setGroup(position);
			int keyFPosition = 0;
			for (Map.Entry<Integer, String> entry : keyMap.entrySet()) {
				kBM.addItem(entry.getKey(), keyFPosition, null, String.format(LocaleUtil.locale, "%d", keyFPosition) + ". " + entry.getValue(), null);
				keyFPosition++;
			}
			kBM.setOnItemClickListener(kBMK);
			kBM.show(v, Gravity.BOTTOM);
		}));
	}

	private void nbnRun(int position) {
		// A position of -1 means nothing was removed, and nothing is updated.
		if (position > -1) {
			if (!fOrderChange) fOrderChange = true;
			cAdapter.remove(position);
			cAdapter.r(position);
			cAdapter1.r(position);
			cAdapter2.r(position);
			sPCheck(binding.tapLabels);
			sPCheck(binding.longPressLabels);

			int count = sEdit.getButtonCount();
			setS(count);
			if (!sEdit.canRemove() || count < 3) binding.removeButton.setVisibility(View.GONE);
			if (count < 8) {
				binding.addButton.setVisibility(View.VISIBLE);
				// After a removal, a remaining button on side 6 that is not first in the order
				// gets its icon and side refreshed in place.
				if (sEdit.contains(6)) {
					int index = sEdit.getOrder().indexOf("6");
					if (index > 0) {
						BarAdapter.Item item = cAdapter.getItem(index);
						item.setIcon(sEdit.getIcon(sEdit.getButton(6).getAction()));
						item.setSide(6);
						cAdapter.k(index);
					}
				}
			}
		}
	}

	private void setS(int count) {
		setSpan(binding.tapBar, count);
		setSpan(binding.longPressBar, count);
		setSpan(binding.tapLabels, count);
		setSpan(binding.longPressLabels, count);
	}

	private void setSpan(RecyclerView view, int count) {
		GridLayoutManager gridLayouaManager = (GridLayoutManager) view.getLayoutManager();
		if (gridLayouaManager != null) gridLayouaManager.c3(count);
	}

	private void sPCheck(RecyclerView rec) {
		rec.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so each call resizes only once, on the next
				// layout pass.
				rec.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int max = 0;
				for (int i = 0; i < rec.getChildCount(); i++) {
					View childView = rec.getChildAt(i);
					max = Math.max(max, childView.getHeight());
				}
				ViewGroup.LayoutParams layoutParams = rec.getLayoutParams();
				// The row height becomes the tallest child; with no children it becomes 0.
				layoutParams.height = max;
				rec.requestLayout();
			}
		});
	}

	private void resetView() {
		nbnChange = false;
		aRecycler.setVisibility(View.VISIBLE);
		binding.sizeLayout.setVisibility(View.GONE);
		binding.opacityLayout.setVisibility(View.GONE);
		binding.orderLayout.setVisibility(View.GONE);
		binding.editLayout.setVisibility(View.GONE);
		settings.header.title.setText(2131886620);
	}

	private void sPCot(RecyclerView view) {
		int size = cAdapter.e();
		cAdapter.clear();

		cAdapter.q(0, size);

		String code = sEdit.getOrder();
		// Each order character is one digit '0'..'9' naming a side, so "042" gives sides 0, 4 and
		// 2, and the grid span equals the number of buttons.
		for (int i = 0; i < code.length(); i++) {
			int count = code.charAt(i) - 48;
			BarButton dItem = sEdit.getButton(count);
			cAdapter.add(sEdit.getIcon(dItem.getAction()), count, dItem);
		}

		cAdapter.p(0, cAdapter.e());

		GridLayoutManager gridLayouaManager = (GridLayoutManager) view.getLayoutManager();
		if (gridLayouaManager != null) {
			gridLayouaManager.c3(code.length());
			gridLayouaManager.u1();
		}

		// The label rows are only resized once sP has created their adapters.
		if (cAdapter1 != null) {
			GridLayoutManager gridLayouaManager2 = (GridLayoutManager) binding.tapLabels.getLayoutManager();
			if (gridLayouaManager2 != null) {
				gridLayouaManager2.c3(code.length());
				gridLayouaManager2.u1();
			}
			sPCheck(binding.tapLabels);
		}
		if (cAdapter2 != null) {
			GridLayoutManager gridLayouaManager2 = (GridLayoutManager) binding.longPressLabels.getLayoutManager();
			if (gridLayouaManager2 != null) {
				gridLayouaManager2.c3(code.length());
				gridLayouaManager2.u1();
			}
			sPCheck(binding.longPressLabels);
		}
	}

	@Override
	public void onItemClick(View v, int position) {
		String pos = aAdapter.getItem(position).getValue();
		// Values "0" to "4" come from the text rows added in onCreateView; the switch and checkbox
		// rows have an empty value and match no case.
		switch (pos) {
			case one -> sP();
			case two -> showOrder();
			case cut -> showSize();
			case RGB -> showOpacity();
			case OFFICIAL -> sODM(v);
		}
	}

	public boolean checkRecycler() {
		boolean getC = aRecycler.getVisibility() == View.GONE;

		// Returns true when a sub-view was open, so the caller knows this back press was handled.
		if (getC) {
			// Edits from the button editor are saved at once; a drag-only reorder first asks for
			// confirmation.
			if (fOrderChange) {
				fOrderChange = false;
				Config.setBarOrder(sEdit.getOrder());
				Config.put("bFun", sEdit.getFunctions());
				resetView();
			} else if (nbnChange) {
				ConfirmDialog dBuilder = new ConfirmDialog(getContext(), 2131886597);
				dBuilder.setButtons(v -> {
					StringBuilder s2 = new StringBuilder();
					final List<BarAdapter.Item> fList = cAdapter.getItems();
					for (int i = 0; i < fList.size(); i++) s2.append(fList.get(i).getSide());
					// The new order is built from each row's side and written only if it differs
					// from the current one.
					if (!s2.toString().equals(sEdit.getOrder())) {
						sEdit.setOrder(s2.toString());
						sEdit.applyOrder(s2.toString());
						Config.setBarOrder(s2.toString());
					}
					dBuilder.dismiss();
				}, v -> dBuilder.dismiss());
				// Both buttons dismiss, and dismissal always returns to the main list; the dialog
				// cannot be cancelled, so one button must be pressed.
				dBuilder.setOnDismiss(this::resetView);
				dBuilder.setCancelable(false);
				dBuilder.show();
			} else resetView();
		}
		return getC;
	}

	@Override
	public void attach(PageContainer view) {
		super.attach(view);
		settings = (SettingsScreen) view;
		mContext = view.getActivity();
	}

	@Override
	public void onCreate() {
		// Values already in the intent take precedence over the Config defaults.
		sChange = settings.intent.getBooleanExtra("bar", false);
		sFix = settings.intent.getBooleanExtra("tFixSwitch", Config.isTopFix());
		sCombine = settings.intent.getIntExtra("tCombine", Config.getTopCombine());
		sFixSwitch = settings.intent.getBooleanExtra("fixSwitch", Config.isFix());
		sOpa = settings.intent.getIntExtra("bottomOpa", Config.getBottomOpacity());
		sEdit = MainActivity.getInstance().getBarEditor();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup box) {
		binding = BarSettingsBinding.inflate(inflater, box, false);
		ViewRegistry.register(binding.getRoot());

		aRecycler = new RecyclerView(new ContextThemeWrapper(mContext, 2131951913));
		aRecycler.setLayoutManager(new LinearLayoutManager(mContext));
		aRecycler.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
		aRecycler.setItemAnimator(null);
		aRecycler.setBackgroundColor(MainActivity.ui.getAttrColor(2130969220));
		binding.container.addView(aRecycler);

		aAdapter = new ItemAdapter(getContext());

		ListItem oBDS = new ListItem(getString(2131886668), "");
		oBDS.setSwitchChecked(sFix);
		oBDS.setOnSwitchChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("tFixSwitch", isChecked);
			// Each "@" extra records that the matching setting was changed here.
			settings.intent.putExtra("tFixSwitch@", true);
		});
		aAdapter.add(oBDS);

		oBDS = new ListItem(settings.text(2131886669), "");
		oBDS.setCheckboxChecked(sCombine == 1);
		oBDS.setOnCheckboxChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("tCombine", isChecked ? 1 : 0);
			settings.intent.putExtra("tCombine@", true);
		});
		aAdapter.add(oBDS);

		oBDS = new ListItem(getString(2131886183), "");
		oBDS.setSwitchChecked(sFixSwitch);
		oBDS.setOnSwitchChangeListener((v, isChecked) -> {
			sChange = true;
			settings.intent.putExtra("fixSwitch", isChecked);
			settings.intent.putExtra("fixSwitch@", true);
		});
		aAdapter.add(oBDS);

		aAdapter.addText(2131886178, one);
		aAdapter.addText(2131886179, two);
		aAdapter.addText(2131886185, cut);
		aAdapter.addText(2131886182, RGB);
		// The option from the system settings is only listed up to SDK 35.
		if (Build.VERSION.SDK_INT <= 35)
			aAdapter.addTitle(mContext.getString(2131886161) + " (Android)", OFFICIAL);

		aRecycler.setAdapter(aAdapter);
		aRecycler.setOnTouchListener(new ItemTouchListener(aRecycler, this));

		adapter7 = new ItemAdapter(mContext);
		binding.sizeList.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
		binding.sizeList.setItemAnimator(null);
		binding.sizeList.setAdapter(adapter7);

		binding.sizeList.setOnTouchListener(new ItemTouchListener(binding.sizeList, (v, i) -> {
			// Tapping a size updates the preview, which showSize must have built, since this list
			// is only shown there.
			hide = Integer.parseInt(adapter7.getItem(i).getValue());
			sChange = true;
			settings.intent.putExtra("bottomSize@", true);
			settings.intent.putExtra("bottomSize", hide);

			int size = RPM();

			adapter7.setSelected(String.valueOf(hide));
			adapter7.n(0, adapter7.e());
			cAdapter.setItemHeight(size);
			cAdapter.n(0, cAdapter.e());
		}));

		return binding.getRoot();
	}

	@Override
	public void onDestroy() {
		// The opacity text is only filled once showOpacity has run, so opacity is written back
		// only if that view was opened.
		if (!binding.opacityText.getText().toString().isEmpty()) {
			sChange = true;
			settings.intent.putExtra("bottomSize@", true);
			settings.intent.putExtra("bottomOpa", sOpa);
		}

		if (sChange) settings.intent.putExtra("bar", true);

		super.onDestroy();
		ViewRegistry.unregister(binding.getRoot());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);

		settings.header.title.setText(2131886620);
		if (LocaleUtil.isRtl()) binding.orderList.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	}
}
