/*
 * Shows the bookmarks held in BookmarkDb in a RecyclerView driven by ItemAdapter, as either a
 * five-column grid or a divided linear list. The current folder path is stored in the database, so
 * each redraw reads that folder's items. Taps and long presses arrive through
 * RecyclerTouchListener: taps open URLs or folders, and long presses enter selection mode and
 * attach an ItemTouchHelper for dragging. HTML import and export run on
 * RequestHeaderCache.executor and report back to two main-looper Handlers, which dismiss the
 * shared loading overlay. binding and adapter are created in onCreateView, so every method that
 * touches them relies on that having run first.
 */
package net.belvavio.browser;

import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.InputItemView;
import app.ui2.LoadingOverlayHolder;
import app.ui2.RenameDialog;

import app.shared.ColorFilterHelper;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.shared.RedirectResolver;

import app.base.BasePage;

import app.popupmenu.MenuAdapter;

import app.share.ShareMenu;

import app.bookmark.BookmarkDb;
import app.bookmark.BookmarkDragCallback;
import app.bookmark.EditBookmarkDialog;
import app.bookmark.ItemAdapter;
import app.bookmark.SiteItem;

import download.DownloadFile;

import ui.binding.RecyclerListBinding;

import touch.RecyclerTouchListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.widget.BookmarkView;

// Full-screen fragment for managing bookmarks with grid/list views,
// folder navigation, drag-and-drop, selection mode, and import/export
public class BookmarkFragment extends BasePage
    implements View.OnClickListener, RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {

  /**
   * Singleton activity fetched once in the constructor; dialogs, strings, tabs and the footer
   * views are all reached through it.
   */
  private final MainActivity mainActivity;
  /**
   * Created lazily on the first long press and attached to the list; showGridList detaches it and
   * sets it back to null.
   */
  private ItemTouchHelper itemTouchHelper = null;
  private final BookmarkDb bookmarkDb;
  private RecyclerListBinding binding;
  private ItemAdapter adapter;
  /**
   * Drag callback built on the first long press with the adapter's compact flag at that moment,
   * then reused by later layout switches.
   */
  private BookmarkDragCallback selectionHelper;
  /**
   * Created only when a folder is opened in grid mode; goUp removes its last entry when it is
   * non-empty.
   */
  private ArrayList<Integer> folderStack;
  /**
   * Collection handed to BookmarkHtml while parsing imports; created on the first successful file
   * pick and cleared before and after each import.
   */
  private ArrayList<SiteItem> pendingImports;
  private ConstraintLayout rootLayout;
  /**
   * Working copy of the sort order while the clear dialog is open; written to the database only
   * when that dialog is saved.
   */
  private int sortMode;
  /**
   * Chosen deletion kind in the clear dialog: 0 means none, 1 older than two weeks, 2 by day, 3
   * folders.
   */
  private int deleteMode;
  /**
   * Set in onInit when a non-blank page is open; it hides the footer frame until removeView, and
   * makes deletions compare against that page's URL.
   */
  private boolean hasActiveTab;
  /**
   * Whether the panel fills the content area; loaded from the "favor_expansion" setting in onInit
   * and toggled from the overflow menu.
   */
  private boolean favorExpansion = true;
  /**
   * Non-null only between enterSelectMode and restoreLayout, holding whether the grid was showing;
   * onItemClick also reads its nullness to tell normal browsing from search.
   */
  private Boolean systemModeSnapshot;
  /**
   * Set once a URL is loaded into the current tab; isClosable returns it in side mode.
   */
  private boolean pageOpened = false;
  /**
   * True when the page was opened with the "search" argument; restoreLayout then closes the page
   * instead of rebuilding the list.
   */
  private boolean searchMode = false;
  /**
   * Overlay shared by import and export; each result handler dismisses it and sets it back to
   * null.
   */
  private LoadingOverlayHolder loadingDialog;

  public BookmarkFragment() {
    mainActivity = MainActivity.getInstance();
    mainActivity.hideSuggestions();
    bookmarkDb = BookmarkDb.getInstance(mainActivity);
  }

  // Builds the Netscape bookmark HTML format from the database
  private StringBuilder buildBookmarkHtml(String linebreak) {
    var html = new StringBuilder();
    html.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>")
        .append(linebreak)
        .append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">")
        .append(linebreak)
        .append("<TITLE>Bookmarks</TITLE>")
        .append(linebreak)
        .append("<H1>Bookmarks</H1>")
        .append(linebreak)
        .append("<DL><p>")
        .append(linebreak);
    // Passing a null import collection makes this BookmarkHtml instance only write entries, which
    // are appended between the fixed header and the closing list tag.
    new BookmarkHtml(bookmarkDb, null).writeEntries(html, "");
    html.append(linebreak).append("</DL><p>");
    return html;
  }

  /**
   * Switches to a five-column grid. Because GridLayoutManager extends LinearLayoutManager, the
   * second branch runs whenever any manager is already set, including a grid one. Each such call
   * installs a fresh grid manager, strips decorations and detaches the drag helper.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void showGridList(ArrayList<SiteItem> items) {
    adapter.setCompact(true);
    if (binding.recyclerView.getLayoutManager() == null) {
      binding.recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 5));
    } else if (binding.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
      // Grid mode allows dragging again after linear mode turned it off.
      if (selectionHelper != null) selectionHelper.setDragEnabled(true);
      // Removes the divider decorations that showLinearList adds, which only make sense in a list.
      while (binding.recyclerView.getItemDecorationCount() > 0)
        binding.recyclerView.removeItemDecorationAt(0);
      binding.recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 5));
      // Detaching the adapter here makes the later setAdapter bind rows fresh under the new
      // manager.
      binding.recyclerView.setAdapter(null);
      if (itemTouchHelper != null) {
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = null;
      }
    }
    // An empty current folder is the root, so only the plain title is shown.
    if (bookmarkDb.getCurrentFolder().isEmpty()) {
      binding.emptyText.setText(R.string.bookmark);
    } else {
      // Builds a breadcrumb by turning path slashes into arrows: folder "Work/Docs" shows as the
      // bookmark label followed by " > Work > Docs".
      var folder =
          mainActivity.getString(R.string.bookmark) + " > " + bookmarkDb.getCurrentFolder().replace("/", " > ");
      binding.emptyText.setText(folder);
      // A kind-0 item is the "up" row. It is inserted at the front only if missing, so redrawing
      // the same list does not add a second one. The caller's list is changed in place.
      if (items.isEmpty() || items.get(0).getKind() != 0) {
        var back = new SiteItem();
        back.setKind(0);
        items.add(0, back);
      }
    }
    adapter.setItems(items);
    binding.recyclerView.setAdapter(adapter);
  }

  /**
   * isNoFile true comes from resultHandler code 2 and shows the "select one file" text with a
   * select button; false comes from the overflow menu and shows the not-found text with an import
   * button. Either first button opens the file picker.
   */
  private void showImportConfirm(boolean isNoFile) {
    var deleteDialog = new DialogItemView(mainActivity, !isNoFile
        ? mainActivity.getString(R.string.notFoundFile)
        : mainActivity.getString(R.string.select_one_file));
    deleteDialog.setClickListeners(l -> {
      deleteDialog.dismiss();
      pickFile();
    }, l -> deleteDialog.dismiss());
    deleteDialog.setFirstButtonTextRes(!isNoFile ? R.string.importHtml : R.string.selectFile);
    deleteDialog.show();
  }

  // Parses bookmark HTML content from the given intent URIs
  private void importFromIntent(Intent data) {
    // Runs on the executor thread. It gathers bookmark-file URIs from either the single data URI
    // or every clip-data item, filtering each through collectHtmlUris. A FileNotFoundException
    // ends the gathering but keeps the URIs found before it.
    var files = new ArrayList<Uri>();
    var cr = mainActivity.getContentResolver();
    try {
      var uri = data.getData();
      if (uri != null) {
        collectHtmlUris(cr, uri, files);
      } else {
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
          int fileCount = clipData.getItemCount();
          for (int i = 0; i < fileCount; i++) {
            Uri url = clipData.getItemAt(i).getUri();
            collectHtmlUris(cr, url, files);
          }
        }
      }
    } catch (FileNotFoundException e) {
    }

    // Nothing usable was picked, so code 3 shows the "not a bookmark file" message and no parsing
    // happens.
    if (files.isEmpty()) {
      resultHandler.sendEmptyMessage(3);
      return;
    }
    var bh = new BookmarkHtml(bookmarkDb, pendingImports);
    // Carries parser state between lines: each parseLine result is fed into the next call, even
    // across file boundaries.
    String line = "";

    for (int i = 0; i < files.size(); i++) {
      try (var is = cr.openInputStream(files.get(i));
          var isReader = new BufferedReader(new InputStreamReader(is))) {
        String str;
        while ((str = isReader.readLine()) != null) line = bh.parseLine(line, str);
      } catch (Exception e) {
        // A failing file posts code 0 and the loop moves on to the next file, so the handler can
        // receive a failure before the final success.
        resultHandler.sendEmptyMessage(0);
      }
    }
    pendingImports.clear();
    // Code 1 makes the main thread reload the root folder with the imported entries.
    resultHandler.sendEmptyMessage(1);
  }

  /**
   * Bound to the main looper so worker threads can trigger UI work. Code 1 reloads the root in the
   * current layout, 2 reopens the import prompt, 3 reports no valid file, and any other code
   * reports failure.
   */
  private final Handler resultHandler =
      new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
          // A failed file sends an extra message, so the overlay may already be gone
          if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          if (msg.what == 1) {
            // Import success always returns to the root folder before redrawing.
            bookmarkDb.setCurrentFolder("");
            if (adapter.isCompact()) {
              showGridList(bookmarkDb.getItemsByFolder(""));
            } else {
              showLinearList(bookmarkDb.getItemsByFolder(""), false);
            }
          } else if (msg.what == 2) showImportConfirm(true);
          else if (msg.what == 3) MainActivity.sessionStore.showMessage(R.string.fileIsFile);
          else MainActivity.sessionStore.showMessage(R.string.failed);
        }
      };

  private boolean isSelecting() {
    return adapter.isSelectionMode();
  }

  private void expandFooter() {
    // Lets the panel fill its parent with no height cap, and uses the content frame's current
    // height as its minimum so it covers the page.
    var lp = (ConstraintLayout.LayoutParams) binding.frame.getLayoutParams();
    lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
    lp.matchConstraintMaxHeight = 0;
    binding.frame.setMinimumHeight(mainActivity.viewBinding.contentFrame.getHeight());
    binding.dividerTop.setVisibility(View.GONE);
    // Nested scrolling is turned on only when the footer auto-hides and the page is not in side
    // mode.
    if (FooterBehavior.autoHide) {
      if (!isSideMode() && !binding.recyclerView.isNestedScrollingEnabled()) {
        binding.recyclerView.setNestedScrollingEnabled(true);
      }
    }
  }

  private void collapseFooter() {
    // Puts back the capped layout: wrap content, with both the maximum and the minimum height set
    // to 336dp in pixels. The top divider reappears and nested scrolling is turned off.
    var lp = (ConstraintLayout.LayoutParams) binding.frame.getLayoutParams();
    lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
    int iconSize = Settings.dpToPx(336);
    lp.matchConstraintMaxHeight = iconSize;
    binding.frame.setMinimumHeight(iconSize);
    binding.dividerTop.setVisibility(View.VISIBLE);
    if (binding.recyclerView.isNestedScrollingEnabled()) {
      binding.recyclerView.setNestedScrollingEnabled(false);
    }
  }

  /**
   * noSet is true for search results: it skips the breadcrumb and up row, and sets drag directions
   * to 0 instead of disabling drag. The grid branch runs only when switching from a grid, and an
   * existing linear manager keeps its divider.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void showLinearList(ArrayList<SiteItem> items, boolean noSet) {
    adapter.setCompact(false);
    if (binding.recyclerView.getLayoutManager() == null) {
      binding.recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
      binding.recyclerView.addItemDecoration(
          new DividerItemDecoration(
              mainActivity, DividerItemDecoration.VERTICAL));
    } else if (binding.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
      binding.recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
      binding.recyclerView.addItemDecoration(
          new DividerItemDecoration(
              mainActivity, DividerItemDecoration.VERTICAL));
      if (selectionHelper != null) {
        // Search results set drag directions to 0, while normal folder lists just disable
        // dragging.
        if (noSet) selectionHelper.setDefaultDragDirs(0);
        else selectionHelper.setDragEnabled(false);
      }
      binding.recyclerView.setAdapter(null);
    } else if (noSet) {
      if (selectionHelper != null) selectionHelper.setDefaultDragDirs(0);
    }
    if (!noSet) {
      if (bookmarkDb.getCurrentFolder().isEmpty()) {
        binding.emptyText.setText(R.string.bookmark);
      } else {
        var folder =
            mainActivity.getString(R.string.bookmark) + " > " + bookmarkDb.getCurrentFolder().replace("/", " > ");
        binding.emptyText.setText(folder);
        if (items.isEmpty() || items.get(0).getKind() != 0) {
          var back = new SiteItem();
          back.setKind(0);
          items.add(0, back);
        }
      }
    }
    adapter.setItems(items);
    binding.recyclerView.setAdapter(adapter);
  }

  /**
   * Does nothing in selection mode. Only one item of each toggle pair is added: ids 0/1 collapse
   * or expand the panel, 2/3 switch layout, 4 clears, 5 imports, 6 exports.
   */
  @SuppressLint("RestrictedApi")
  private void showFavorMenu() {
    if (isSelecting()) return;
    var pop = new MenuAdapter(mainActivity);
    if (favorExpansion) {
      pop.addItemWithIcon(0, 0, R.attr.up, R.string.close);
    } else {
      pop.addItemWithIcon(1, 1, R.attr.down, R.string.opens);
    }
    if (adapter.isCompact()) {
      pop.addItemWithIcon(2, 2, R.attr.linear_on, R.string.linearView);
    } else {
      pop.addItemWithIcon(3, 3, R.attr.grid_on, R.string.gridView);
    }
    pop.addItemWithIcon(5, 5, R.attr.ic_file_upload_black_24dp, R.string.importHtml);
    pop.addItemWithIcon(6, 6, R.attr.ic_file_download_black_24dp, R.string.exportHtml);
    // In night mode the first four entries (expansion, layout, import, export) are dimmed to alpha
    // 178 of 255, about 70%; the clear entry is added afterwards and stays at full opacity.
    if (NightMode.isNightActive()) {
      for (int i = 0; i < 4; i++) pop.getItem(i).getIcon().setAlpha(178);
    }
    pop.addItemWithIcon(4, 4, R.attr.delete_click, R.string.clear);
    pop.setOnItemClickListener((mode, mi) -> {
      mode.dismiss();
      int id = mi.getItemId();
      // Ids 0 and 1 both land here; the current flag, not the id, decides the direction.
      if (id < 2) {
        if (favorExpansion) {
          favorExpansion = false;
          Settings.putBoolean("favor_expansion", false);
          collapseFooter();
          // Collapsing also asks FooterBehavior to show the soft-key footer, passing 500.
          FooterBehavior.showFooter(mainActivity.viewBinding.softKey, 500);
        } else {
          favorExpansion = true;
          Settings.putBoolean("favor_expansion", true);
          expandFooter();
        }
      } else if (id < 4) {
        if (adapter.isCompact()) {
          // "favor_system" true means linear list; onCreateView reads its negation as the compact
          // flag.
          Settings.putBoolean("favor_system", true);
          showLinearList(adapter.getItems(), false);
        } else {
          Settings.putBoolean("favor_system", false);
          showGridList(adapter.getItems());
        }
        // Switching layout ends any selection.
        setSelectionMode(false);
      } else if (id == 4) {
        showClearDialog();
      } else if (id == 5) {
        showImportConfirm(false);
      } else if (id == 6) {
        exportBookmarks();
      }
    });
    pop.showAt(binding.dividerBottom, Gravity.END);
  }

  // --- Selection mode ---

  private void openSelectedMenu() {
    // Shows a message when nothing is selected; otherwise the edit dialog opens for the selection.
    ArrayList<SiteItem> selectedItems = adapter.getSelectedItems(true);
    if (selectedItems.isEmpty()) {
      MainActivity.sessionStore.showMessage(R.string.selectFirst);
      return;
    }
    showSelectionMenu(selectedItems);
  }

  /**
   * The dialog title reads "folder" only for a single selected header. The title field shows only
   * for a single item, and the URL field only for a single item that is neither a header nor
   * special. A result kind below 0 reports a duplicate, and every result ends selection mode.
   */
  private void showSelectionMenu(ArrayList<SiteItem> selectedItems) {
    int selectCount = selectedItems.size();
    boolean isSingleSelect = selectCount == 1;
    // Callers guarantee at least one item: openSelectedMenu checks for empty, and showSelectMenu
    // reaches here only when exactly one item is selected.
    SiteItem selected = selectedItems.get(0);

    var dialog = new EditBookmarkDialog(mainActivity);
    dialog.setTitle(mainActivity.getString(isSingleSelect && selected.isHeader() ? R.string.folder : R.string.bookmark));
    dialog.setShowTitle(isSingleSelect);
    dialog.setShowUrl(isSingleSelect && !selected.isHeader() && !selected.isSpecial());
    dialog.setStore(bookmarkDb);
    dialog.setItems(selectedItems);
    dialog.setBookmarks(adapter);
    dialog.setResultListener(i -> {
      if (i.getKind() < 0) MainActivity.sessionStore.showMessage(R.string.alreadyExists);
      setSelectionMode(false);
    });
    dialog.show();
  }

  /**
   * Builds the selection toolbar menu. Edit appears for exactly one item, Open for 1 to 30 items,
   * Share for one or more, and Select all always. With more than one item Open adds every item as
   * a tab; with one it loads that URL into the current input.
   */
  private void showSelectMenu() {
    var selected = adapter.getSelectedItems(false);
    int count = selected.size();
    boolean canOpen = count > 1;

    var pop = new MenuAdapter(mainActivity);
    if (count == 1) {
      pop.addItem(1, 1, R.string.editBookmark);
    }
    ShareMenu share = null;
    if (count > 0) {
      if (count <= 30) {
        pop.addItem(2, 2, R.string.open);
      }
      share = new ShareMenu(mainActivity);
      pop.addMenuItem(
          3,
          3,
          null,
          getString(R.string.share),
          share.getLastIcon());
    }
    pop.addItem(4, 4, android.R.string.selectAll);
    boolean finalCanOpen = canOpen;
    pop.setOnItemClickListener((mode, mi) -> {
      mode.dismiss();
      int id = mi.getItemId();
      if (id == 1) {
        showSelectionMenu(selected);
      } else if (id == 2) {
        if (finalCanOpen) BlankPageView.addAllToTabs(mainActivity, selected);
        else mainActivity.loadInput(selected.get(0).getUrl());
      } else if (id == 3) {
        // The pressed state is passed as the qrCode flag, which makes shareBookmarks send to
        // ShareMenu's last app instead of showing the general share.
        shareBookmarks(mainActivity, selected, finalCanOpen, mi.isPressed());
      } else if (id == 4) {
        adapter.checkAll();
      }
    });
    pop.showAt(binding.badge, Gravity.BOTTOM | Gravity.END);
    // Share icon is prepared after the menu is shown, for item id 3.
    if (share != null) share.prepareIcon(pop, 3);
  }

  private void showAddMenu(View view) {
    var pop = new MenuAdapter(mainActivity);
    // Id 0 adds a bookmark, prefilled from the current page when one is open and not blank; id 1
    // opens the folder picker.
    pop.addItemWithIcon(0, 1, R.attr.create_new_tab, R.string.addBookmark);
    var mi = pop.addItemWithIcon(1, 0, R.attr.ic_create_new_folder, R.string.chooseFolder);
    if (NightMode.isNightActive()) mi.getIcon().setAlpha(178);
    pop.setOnItemClickListener((mode, mi2) -> {
      mode.dismiss();
      int id = mi2.getItemId();
      if (id == 0) {
        var currentTab = MainActivity.tabManager.getCurrentBrowserPage();
        if (currentTab != null && !currentTab.isBlank()) {
          showAddBookmarkDialog(currentTab.getWebView());
        } else {
          showAddBookmarkDialog(null);
        }
      } else if (id == 1) {
        showFolderPicker(mainActivity);
      }
    });
    pop.showAt(view, Gravity.BOTTOM | Gravity.END);
  }

  private void navigateToFolder(SiteItem items) {
    // Joins the parent path and the title: title "Tech" in folder "News" gives "News/Tech", and at
    // root it gives just "Tech". Only the stored folder changes; callers redraw.
    var fullPath =
        (items.getFolder().isEmpty() ? items.getTitle() : items.getFolder() + "/" + items.getTitle());
    bookmarkDb.setCurrentFolder(fullPath);
  }

  private void setSortText(TextView txt, int i) {
    // 0 is name and 1 is URL; any other value, including 2, shows time.
    switch (i) {
      case 0:
        txt.setText(R.string.sortByName);
        break;
      case 1:
        txt.setText(R.string.sortByUrl);
        break;
      default:
        txt.setText(R.string.sortByTime);
        break;
    }
  }

  /**
   * Selecting shows imageFive (select menu), the badge and imageTwo, hides imageThree (delete) and
   * imageOne (add), and keeps imageFour's space while invisible. Leaving selection reverses this.
   */
  private void setControlsVisible(boolean selecting) {
    if (selecting) {
      binding.imageThree.setVisibility(View.GONE);
      binding.imageOne.setVisibility(View.GONE);
      binding.imageFive.setVisibility(View.VISIBLE);
      binding.badge.setVisibility(View.VISIBLE);
      binding.imageTwo.setVisibility(View.VISIBLE);
      binding.imageFour.setVisibility(View.INVISIBLE);
    } else {
      binding.imageFive.setVisibility(View.GONE);
      binding.badge.setVisibility(View.GONE);
      binding.imageTwo.setVisibility(View.GONE);
      binding.imageThree.setVisibility(View.VISIBLE);
      binding.imageOne.setVisibility(View.VISIBLE);
      binding.imageFour.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Nothing is applied until Save. Save stores sortMode, then deletes only when a delete kind
   * above 0 was picked, passing the first checkbox as the file-clear flag, and redraws afterwards.
   */
  private void showClearDialog() {
    sortMode = bookmarkDb.getSortMode();
    deleteMode = 0;
    var dialog = new InputItemView(mainActivity, mainActivity.getString(R.string.deleteBookmarks));
    dialog.setTitle(mainActivity.getString(R.string.clear));
    TextView sortText = new TextView(mainActivity);
    setSortText(sortText, sortMode);
    dialog.addExtraView(dialog.wrapWithIcon(sortText, 6, 16));
    sortText.setOnClickListener(view2 -> {
      var pop = new MenuAdapter(mainActivity);
      pop.addItem(0, 0, R.string.sortByName);
      pop.addItem(1, 1, R.string.sortByUrl);
      pop.addItem(2, 2, R.string.sortByTime);
      pop.showCheckIcon(0, sortMode);
      pop.setOnItemClickListener((popup, item) -> {
        popup.dismiss();
        int id = item.getItemId();
        sortText.setText(item.getTitle());
        sortMode = id;
      });
      pop.showAt(view2, Gravity.BOTTOM);
    });
    var checkText = new TextView(mainActivity);
    checkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    checkText.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.disableCol));
    checkText.setText(R.string.check_later);
    dialog.addExtraView(checkText);
    TextView deleteText = new TextView(mainActivity);
    deleteText.setText(R.string.select);
    dialog.addExtraView(dialog.wrapWithIcon(deleteText, 6, 0));
    deleteText.setOnClickListener(view2 -> {
      var pop = new MenuAdapter(mainActivity);
      pop.addItem(0, 0, R.string.select);
      pop.addItem(1, 1, R.string.olderThanTwoWeeks);
      pop.addItem(2, 2, R.string.allDays);
      pop.addItem(3, 3, R.string.folder);
      // A check mark is drawn only once a real delete kind has been picked; 0 is the "select"
      // placeholder.
      if (deleteMode > 0) pop.showCheckIcon(0, deleteMode);
      pop.setOnItemClickListener((popup, item) -> {
        popup.dismiss();
        deleteText.setText(item.getTitle());
        deleteMode = item.getItemId();
        var sView = dialog.getFirstCheckBox();
        // The checkbox is relevant only to an actual deletion, so it is shown just for kinds above
        // 0.
        if (deleteMode > 0) sView.setVisibility(View.VISIBLE);
        else sView.setVisibility(View.GONE);
      });
      pop.showAt(view2, Gravity.BOTTOM);
    });
    dialog.setFirstButtonTextRes(R.string.save);
    dialog.setFirstCheckBoxTextRes(R.string.clear);
    dialog.setClickListeners(l -> {
      dialog.dismiss();
      bookmarkDb.setSortMode(sortMode);
      if (deleteMode > 0) {
        boolean fileClear = dialog.getFirstCheckBox().isChecked();
        // The database handle passed to the delete helpers comes from getReadableDatabase.
        SQLiteDatabase db = bookmarkDb.getReadableDatabase();
        switch (deleteMode) {
          case 1:
            bookmarkDb.deleteOlderBookmarks(db, fileClear);
            break;
          case 2:
            bookmarkDb.deleteBookmarksByDay(db, fileClear);
            break;
          case 3:
            bookmarkDb.deleteFolders(db, fileClear);
            break;
        }
        refreshList();
      }
    }, l -> dialog.dismiss());
    dialog.show();
    // These run after show so the dialog's views exist; the checkbox starts hidden until a delete
    // kind is chosen.
    dialog.getTitleView().setMinHeight(0);
    dialog.getTitleView().setMinimumHeight(0);
    dialog.getFirstCheckBox().setVisibility(View.GONE);
  }

  /**
   * Headers and unchecked items are skipped. With allSelected every checked item adds a title line
   * then a URL line, e.g. items A and B give "A, urlA, B, urlB" each ending with a line separator,
   * and title stays null. Otherwise only the first checked item's URL and title are used.
   */
  public static void shareBookmarks(Activity activity, ArrayList<SiteItem> items, boolean allSelected, boolean qrCode) {
    String url = null;
    String title = null;
    var urlStr = new StringBuilder();

    for (int i = 0, size = items.size(); i < size; i++) {
      SiteItem item = items.get(i);
      if (item.isChecked() && !item.isHeader()) {
        if (allSelected) {
          urlStr.append(item.getTitle()).append(System.lineSeparator());
          urlStr.append(item.getUrl()).append(System.lineSeparator());
        } else {
          url = item.getUrl();
          title = item.getTitle();
          break;
        }
      }
    }
    if (allSelected)
      url = urlStr.toString();

    // Nothing is shared only when no checked item was found in single mode; in multi mode url is a
    // string even when empty.
    if (url != null) {
      var share = new ShareMenu(activity);
      if (qrCode) {
        share.sendText(share.getLastApp(), url, title);
      } else {
        share.shareText(url, title);
      }
    }
  }

  /**
   * Redraws the current folder in the layout now showing; used after deletions and folder changes.
   */
  private void refreshList() {
    if (adapter.isCompact()) {
      showGridList(bookmarkDb.getItems());
    } else {
      showLinearList(bookmarkDb.getItems(), false);
    }
  }

  private void openUrl(String url) {
    // URLs with this link prefix that also contain the marker text go to RedirectResolver instead
    // of a tab.
    if (url.startsWith("https://link.coupang.com/") && url.contains("AFFILIATE_ID")) {
      new RedirectResolver(mainActivity, url);
      return;
    }
    var currentTab = MainActivity.tabManager.getCurrentBrowserPage();
    // With a current tab the URL loads there, the scroll bar follows its web view, pageOpened is
    // set and this page closes; otherwise a new tab is opened.
    if (currentTab != null) {
      currentTab.loadUrl(url);
      currentTab.setLoadState(2, false);
      mainActivity.viewBinding.scrollBar.setView(currentTab.getWebView());
      pageOpened = true;
      MainActivity.closeTopPage();
    } else {
      mainActivity.newTab(url, false, true);
    }
  }

  private void pickFile() {
    // Opens the system document picker for any type but hints text/html and allows several files.
    // On RESULT_OK the collection and overlay are created if needed, the overlay is shown, and the
    // import runs on the executor; cancelling does nothing.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/html"});
    mainActivity.activityResultLauncher.launch(
        intent,
        result -> {
          if (result.getResultCode() == Activity.RESULT_OK) {
            if (pendingImports == null) {
              pendingImports = new ArrayList<>();
            }
            if (loadingDialog == null)
              loadingDialog = new LoadingOverlayHolder(mainActivity);
            loadingDialog.show();
            pendingImports.clear();
            RequestHeaderCache.executor.execute(() -> {
              Intent data = result.getData();
              if (data != null) {
                importFromIntent(data);
              }
            });
          }
        });
  }

  // Shows bookmark add dialog for the current page
  private void showAddBookmarkDialog(BrowserWebView currentView) {
    // Opens the dialog in add mode, with the given page's web view or null for an empty form.
    var dialog = new EditBookmarkDialog(mainActivity);
    dialog.setAddMode(true);
    dialog.setTitle(mainActivity.getString(R.string.addBookmark));
    dialog.setStore(bookmarkDb);
    dialog.setTab(currentView);
    dialog.setBookmarks(adapter);
    dialog.setResultListener(i -> {
      // Kind -1 means the bookmark already exists. Kinds above -1 scroll the list to the new row.
      // Every result other than -1 marks the current page as bookmarked.
      if (i.getKind() == -1) {
        MainActivity.sessionStore.showMessage(R.string.alreadyExists);
        return;
      }
      if (i.getKind() > -1) {
        binding.recyclerView
            .scrollToPosition(adapter.indexOfItem(i));
      }
      mainActivity.viewBinding.bookmarkView.setBookmarked(true);
      MainActivity.sessionStore.showMessage(R.string.bookmarkInfo);
    });
    dialog.setOnDismissListener(() -> {
      // Closing the dialog also ends any selection.
      if (adapter.isSelectionMode()) setSelectionMode(false);
    });
    dialog.show();
  }

  // --- Folder navigation ---

  private void goUp() {
    var currentFolder = bookmarkDb.getCurrentFolder();
    // Drops the last path segment: "a/b/c" becomes "a/b", and "a" becomes the root "".
    int lastSlash = currentFolder.lastIndexOf("/");
    var parentFolder =
        lastSlash > -1 ? currentFolder.substring(0, lastSlash) : "";
    bookmarkDb.setCurrentFolder(parentFolder);
    refreshList();
    // Pops the stack only after the redraw, and only when it holds entries.
    if (folderStack != null && !folderStack.isEmpty()) {
      folderStack.remove(folderStack.size() - 1);
    }
  }

  /**
   * Accepts a URI only if it is readable, its name ends in ".html" or ".htm" (case-sensitive), and
   * its first line contains the Netscape bookmark doctype in any letter case. Read errors on the
   * first line skip the file. FileNotFoundException goes back to the caller, and other IO errors
   * from opening or closing are wrapped in RuntimeException.
   */
  private void collectHtmlUris(ContentResolver cr, Uri url, ArrayList<Uri> files)
      throws FileNotFoundException {
    var df = url != null ? DocumentFile.fromSingleUri(mainActivity, url) : null;
    if (df != null && df.canRead()) {
      var fileName = df.getName();
      if (fileName != null && (fileName.endsWith(".html") || fileName.endsWith(".htm"))) {
        try (var pfd = cr.openFileDescriptor(url, "r")) {
          if (pfd == null) return;
          try (var reader = new BufferedReader(
             new FileReader(pfd.getFileDescriptor()))) {
            var firstLine = reader.readLine();
            if (firstLine != null
                && firstLine.toLowerCase().contains("<!DOCTYPE NETSCAPE-Bookmark-file-1>".toLowerCase()))
              files.add(url);
          } catch (IOException | IllegalStateException ignored) {
          }
        } catch (IOException e) {
          if (e instanceof FileNotFoundException) throw (FileNotFoundException) e;
          throw new RuntimeException(e);
        }
      }
    }
  }

  // Asks to delete all selected bookmark/folder items
  private void deleteSelected() {
    // Counts the checked rows; onlyFolders stays true only if every checked row is a header, which
    // picks the folder wording in the dialog.
    int selectCount = 0;
    boolean onlyFolders = true;
    for (int i = 0, size = adapter.getItemCount(); i < size; i++) {
      SiteItem pos = adapter.getItem(i);
      if (pos.isChecked()) {
        if (!pos.isHeader()) onlyFolders = false;
        selectCount++;
      }
    }
    if (selectCount == 0) {
      MainActivity.sessionStore.showMessage(R.string.noSelection);
      return;
    }
    showDeleteDialog(mainActivity, selectCount, onlyFolders);
  }

  private void showDeleteDialog(Context context, int selectCount, boolean onlyFolders) {
    // The count is both the plural quantity and the format argument, e.g. 3 selected items gives
    // the "3 bookmarks" form.
    String message = getResources2().getQuantityString(onlyFolders ? R.plurals.deleteFolderForm : R.plurals.deleteBookmarkForm,
        selectCount, selectCount);
    var deleteDialog = new DialogItemView(context, message);
    deleteDialog.setClickListeners(l -> {
      deleteDialog.dismiss();
      // The page's URL is compared only when onInit saw an open tab; requireNonNull throws if no
      // current page exists now.
      BrowserWebView webView = null;
      if (hasActiveTab) {
        var currentTab = MainActivity.tabManager.getCurrentBrowserPage();
        Objects.requireNonNull(currentTab);
        webView = currentTab.getWebView();
      }
      if (adapter.isCompact()) {
        BookmarkView bm = mainActivity.viewBinding.bookmarkView;
        // Walks backwards so removing a row does not shift rows not yet visited. Headers are
        // deleted as folders by kind and title, other rows by kind as id. The bookmark star is
        // cleared when the removed URL matches the open page.
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
          SiteItem item = adapter.getItem(i);
          if (item.isChecked()) {
            adapter.removeItem(item);
            if (!item.isHeader()) bookmarkDb.deleteById(item.getKind());
            else bookmarkDb.deleteFolder(item.getKind(), item.getTitle());
            if (bm.isBookmarked() && webView != null && Objects.equals(webView.getUrl(), item.getUrl()))
              bm.setBookmarked(false);
          }
        }
      } else {
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
          SiteItem item = adapter.getItem(i);
          if (item.isChecked()) {
            adapter.removeItem(item);
            if (item.isHeader()) bookmarkDb.deleteFolder(item.getKind(), item.getTitle());
            else bookmarkDb.deleteById(item.getKind());
            if (webView != null && Objects.equals(webView.getUrl(), item.getUrl()))
              mainActivity.viewBinding.bookmarkView.setBookmarked(false);
          }
        }
      }
      // When no entries remain, clearAll runs as well.
      if (bookmarkDb.countAll() == 0) bookmarkDb.clearAll();
      setSelectionMode(false);
    }, l -> deleteDialog.dismiss());
    deleteDialog.show();
  }

  // Exports all bookmarks to an HTML bookmark file
  private void exportBookmarks() {
    // Default file name: literal "bookmarks_", then two-digit year, month and day, "_at_", hour,
    // "h" and minutes, in the app locale; the dialog adds the html extension.
    SimpleDateFormat formatDate = new SimpleDateFormat("'bookmarks_'yy_MM_dd_'at'_HH'h'mm", LocaleUtils.locale);
    Date now = new Date();
    var exportDialog = new RenameDialog(mainActivity, mainActivity.activityResultLauncher);
    exportDialog.setTitle(mainActivity.getString(R.string.exportHtml));
    exportDialog.setExtension("html");
    exportDialog.setOnRenameListener(formatDate.format(now), this::writeBookmarkFile);
    exportDialog.show();
  }

  // --- Export helper ---

  private void writeBookmarkFile(String filename) {
    // Makes a new overlay and builds and writes the file on the executor. The finally block posts
    // 1 for success or 0 for any failure, so the overlay is dismissed either way.
    loadingDialog = new LoadingOverlayHolder(mainActivity);
    loadingDialog.show();
    RequestHeaderCache.executor.execute(() -> {
      StringBuilder html = buildBookmarkHtml(System.lineSeparator());
      DownloadFile download = new DownloadFile(mainActivity, Settings.getDownloadPath(mainActivity));
      download.setName(filename);
      int result = 1;
      try (FileOutputStream os = download.openOutputStream()) {
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // charset the header declares.
        os.write(html.toString().getBytes());
      } catch (Exception ignored) {
        result = 0;
      } finally {
        exportHandler.sendEmptyMessage(result);
      }
    });
  }

  // Shows a folder picker dialog for selecting a bookmark folder
  private void showFolderPicker(Context context) {
    // Result kind above -1 smooth-scrolls to the row and -1 reports a duplicate; dismissing always
    // ends selection mode.
    var dialog = new EditBookmarkDialog(context);
    dialog.setTitle(mainActivity.getString(R.string.chooseFolder));
    dialog.setDownloadMode(true);
    dialog.setShowUrl(false);
    dialog.setStore(bookmarkDb);
    dialog.setBookmarks(adapter);
    dialog.setResultListener(
        i -> {
          if (i.getKind() > -1) {
            binding.recyclerView.smoothScrollToPosition(
                adapter.indexOfItem(i));
          } else if (i.getKind() == -1) {
            MainActivity.sessionStore.showMessage(R.string.alreadyExists);
          }
        });
    dialog.setOnDismissListener(() -> {
      setSelectionMode(false);
    });
    dialog.show();
  }

  // Opens a folder by navigating to it and showing its contents
  private void openFolder(SiteItem items) {
    // Stores the new folder path first, because getItems reads whatever folder is current.
    navigateToFolder(items);
    if (adapter.isCompact()) {
      if (folderStack == null) folderStack = new ArrayList<>();
      showGridList(bookmarkDb.getItems());
    } else showLinearList(bookmarkDb.getItems(), false);
  }

  public void showSearchResults(ArrayList<SiteItem> items, String searchText) {
    // The query goes to the adapter first, so rows bound by the search list can use it.
    adapter.setSearchQuery(searchText);
    showLinearList(items, true);
    expandFooter();
  }

  // --- Layout management ---

  public void enterSelectMode() {
    // Switches to the search layout: it records whether the grid was showing, empties the list,
    // leaves selection, hides the chrome, swaps backgrounds and hands this page to the activity's
    // bookmark search.
    systemModeSnapshot = adapter.isCompact();
    int prevSize = adapter.getItemCount();
    if (prevSize > 0) {
      adapter.clearItems();
      // Notifying the removed range lets RecyclerView drop the old rows, since the adapter was
      // cleared directly.
      adapter.notifyItemRangeRemoved(0, prevSize);
    }
    setSelectionMode(false);
    binding.dividerTop.setVisibility(View.GONE);
    binding.emptyView.setVisibility(View.GONE);
    binding.iconView.setVisibility(View.GONE);
    binding.emptyText.setVisibility(View.GONE);
    binding.imageFour.setVisibility(View.GONE);
    binding.overlay.setVisibility(View.GONE);
    binding.imageThree.setVisibility(View.GONE);
    binding.imageOne.setVisibility(View.GONE);
    binding.frame.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.bottomOverBackground));
    binding.dividerBottom.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.dividerLight));
    mainActivity.openBookmarkSearch(this);
  }

  public void restoreLayout() {
    // With no snapshot, or when the page was opened only for search, there is nothing to restore
    // and the page closes.
    if (systemModeSnapshot == null || searchMode) {
      MainActivity.closeTopPage();
      return;
    }
    binding.dividerBottom.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.divider));
    binding.frame.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.header));
    binding.overlay.setVisibility(View.VISIBLE);
    binding.imageThree.setVisibility(View.VISIBLE);
    binding.imageOne.setVisibility(View.VISIBLE);
    binding.emptyView.setVisibility(View.VISIBLE);
    binding.iconView.setVisibility(View.VISIBLE);
    binding.emptyText.setVisibility(View.VISIBLE);
    binding.imageFour.setVisibility(View.VISIBLE);
    boolean gridMode = systemModeSnapshot;
    // Cleared before the redraw so onItemClick treats folder taps as normal browsing again.
    systemModeSnapshot = null;
    if (gridMode) showGridList(bookmarkDb.getItems());
    else showLinearList(bookmarkDb.getItems(), false);
    if (!favorExpansion) collapseFooter();
    adapter.setSearchQuery(null);
    if (!FooterBehavior.autoHide) {
      // With a fixed footer the bottom padding is set again after 200 ms. rootLayout is checked
      // again inside the delay because removeView sets it to null.
      int footHeight = mainActivity.viewBinding.softKey.getHeight() + FooterBehavior.bottomInset;
      if (footHeight > 0) {
        var v = rootLayout;
        if (v != null) v.postDelayed(() -> {
            if (rootLayout != null) rootLayout.setPadding(0, 0, 0, footHeight);
        }, 200);
      }
    }
  }

  public void setSelectionMode(boolean state) {
    // When leaving selection with a drag helper attached, a synthetic ACTION_CANCEL is sent to the
    // list after 400 ms to end any touch or drag still in progress.
    adapter.setSelectionMode(state);
    setControlsVisible(state);
    if (!state && itemTouchHelper != null) {
      binding.recyclerView.postDelayed(() -> {
        binding.recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
      }, 400);
    }
  }

  // --- Click / Long-click handlers ---

  @Override
  public void onItemClick(View view, int position) {
    // In selection mode any row except the up row toggles its check. The up row leaves selection
    // and goes up. A folder opens in place during normal browsing; during search it becomes the
    // current folder and a back press is sent. Other rows open their URL.
    SiteItem pos = adapter.getItem(position);
    if (adapter.isSelectionMode() && pos.getKind() != 0) {
      adapter.toggleItem(position);
      return;
    }
    if (pos.isHeader() || pos.getKind() == 0) {
      if (pos.getKind() == 0) {
        if (adapter.isSelectionMode()) setSelectionMode(false);
        goUp();
      } else if (systemModeSnapshot == null) {
        openFolder(pos);
      } else {
        navigateToFolder(pos);
        // Clearing searchMode lets a later restoreLayout reload the list in the chosen folder
        // instead of closing the page.
        searchMode = false;
        mainActivity.getOnBackPressedDispatcher().onBackPressed();
      }
    } else {
      // When bit 0 of featureFlags is set, fullscreen mode is applied before loading.
      if ((MainActivity.featureFlags & 1) == 1) {
        mainActivity.applyFullscreenMode(MainActivity.featureFlags);
      }
      openUrl(pos.getUrl());
    }
  }

  @Override
  public boolean onItemLongClick(View view, int position) {
    if (!adapter.isSelectionMode()) {
      SiteItem pos = adapter.getItem(position);
      if (pos.getKind() == 0) return true;
      if (isSideMode()) {
        binding.overlay.setVisibility(View.VISIBLE);
        binding.imageThree.setVisibility(View.VISIBLE);
        binding.imageOne.setVisibility(View.VISIBLE);
      }
      setSelectionMode(true);
      adapter.checkItem(pos);
      if (selectionHelper == null) {
        selectionHelper = new BookmarkDragCallback(adapter.isCompact(), adapter, bookmarkDb);
      }
      if (isSideMode()) selectionHelper.setDefaultDragDirs(0);
      if (itemTouchHelper == null) {
        itemTouchHelper = new ItemTouchHelper(selectionHelper);
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
      }
    }
    var holder = binding.recyclerView.getChildViewHolder(view);
    if (holder != null) {
      long time = SystemClock.uptimeMillis();
      // startDrag needs an active pointer, so a synthetic ACTION_DOWN at the row's centre, in the
      // list's coordinates, is dispatched first and then recycled.
      var fakeMotion = MotionEvent.obtain(
          time, time, MotionEvent.ACTION_DOWN, (view.getX() + view.getWidth() / 2f), (view.getY() + view.getHeight() / 2f), 0);
      binding.recyclerView.dispatchTouchEvent(fakeMotion);
      fakeMotion.recycle();
      itemTouchHelper.startDrag(holder);
    }
    return true;
  }

  @Override
  public boolean isClosable() {
    // Back first ends selection and keeps the page open; in side mode it closes the panel and
    // reports whether a page was opened.
    if (isSelecting()) {
      setSelectionMode(false);
      if (isSideMode()) {
        binding.overlay.setVisibility(View.GONE);
        binding.imageThree.setVisibility(View.GONE);
        binding.imageOne.setVisibility(View.GONE);
      }
      return false;
    }
    if (isSideMode()) {
      closeSidePanel();
      return pageOpened;
    } else {
      return super.isClosable();
    }
  }

  // --- Button handlers ---

  @Override
  public void onClick(View view) {
    // Routes toolbar buttons: imageFour edits the selection, imageThree deletes, iconView opens
    // the overflow menu, imageOne adds, imageFive opens the selection menu, imageTwo starts
    // search.
    int i = view.getId();
    if (i == binding.imageFour.getId()) {
      openSelectedMenu();
    } else if (i == binding.imageThree.getId()) {
      deleteSelected();
    } else if (i == binding.iconView.getId()) {
      showFavorMenu();
    } else if (i == binding.imageOne.getId()) {
      showAddMenu(view);
    } else if (i == binding.imageFive.getId()) {
      showSelectMenu();
    } else if (i == binding.imageTwo.getId()) {
      enterSelectMode();
    } else if (i == R.id.back_button) {
      // At the root, back leaves the page; inside a folder it goes up one level.
      if (bookmarkDb.getCurrentFolder().isEmpty()) mainActivity.getOnBackPressedDispatcher().onBackPressed();
      else goUp();
    }
  }

  // --- Lifecycle overrides ---

  @Override
  public void onInit() {
    var currentTab = MainActivity.tabManager.getCurrentBrowserPage();
    // The footer frame is hidden while a page is open behind this one, and removeView shows it
    // again.
    hasActiveTab = currentTab != null && !currentTab.isBlank();
    favorExpansion = Settings.getBoolean("favor_expansion");
    if (hasActiveTab) mainActivity.viewBinding.footerFrame.setVisibility(View.GONE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
    binding = RecyclerListBinding.inflate(inflater, parent, false);
    rootLayout = binding.getRoot();
    // stackDepth goes up here and back down in removeView. Bottom padding equals the soft-key
    // height plus the bottom inset, and is applied only when that sum is positive.
    MainActivity.stackDepth++;
    int footHeight = mainActivity.viewBinding.softKey.getHeight() + FooterBehavior.bottomInset;
    if (footHeight > 0) rootLayout.setPadding(0, 0, 0, footHeight);
    if (favorExpansion) expandFooter();
    if (MainActivity.customTypeface != null)
      binding.emptyText.setTypeface(MainActivity.customTypeface);
    // Turning off change animations stops rebound rows from cross-fading when checks or icons
    // update.
    RecyclerView.ItemAnimator animator = binding.recyclerView.getItemAnimator();
    if (animator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
      ((androidx.recyclerview.widget.SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
    }
    adapter = new ItemAdapter(mainActivity);
    adapter.setHasStableIds(true);
    // The compact flag is the opposite of "favor_system", so an unset setting gives the grid.
    adapter.setCompact(!Settings.getBoolean("favor_system"));
    if (LocaleUtils.isRtl()) {
      binding.iconView.setRotationY(180);
    }
    if (NightMode.isNightActive() && !NightMode.isDarkForced()) {
      new ColorFilterHelper().apply(rootLayout, true);
    }
    return rootLayout;
  }

  @Override
  public void removeView() {
    // Undoes onCreateView and onInit: decrements stackDepth, releases the view tree, sets
    // rootLayout to null for the delayed padding check, and shows the footer again.
    MainActivity.stackDepth--;
    if (isSideMode()) closeSidePanel();
    super.removeView();
    GeneralUtils.releaseViewTree(rootLayout);
    rootLayout = null;
    if (hasActiveTab) mainActivity.viewBinding.footerFrame.setVisibility(View.VISIBLE);
  }

  @Override
  public void onReady() {
    super.onReady();
    boolean showRoot = true;
    Bundle muno = getArguments();
    // A "search" argument opens straight into search with an empty list. The bundle is cleared so
    // a later onReady shows the folder normally.
    if (muno != null) {
      if (muno.getBoolean("search", false)) {
        searchMode = true;
        showRoot = false;
        mainActivity.viewBinding.contentFrame.setEnabled(false);
        // This sets the compact flag to false before enterSelectMode records it, so the snapshot
        // here is the list layout.
        showLinearList(new ArrayList<>(), false);
        enterSelectMode();
      }
      muno.clear();
    }
    if (showRoot) refreshList();
  }

  // MainActivity has no side panel, so the page never runs in side mode.
  private boolean isSideMode() {
    return false;
  }

  private void closeSidePanel() {
  }

  ItemAdapter getAdapter() {
    return adapter;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onViewCreated(View view) {
    super.onViewCreated(view);
    // The root consumes every touch so nothing beneath reacts; touching the top divider closes the
    // page.
    view.setOnTouchListener((v, event) -> true);
    binding.dividerTop.setOnTouchListener((v, event) -> { MainActivity.closeTopPage(); return true; });
    binding.iconView.setOnClickListener(this);
    binding.imageFive.setOnClickListener(this);
    binding.imageTwo.setOnClickListener(this);
    binding.imageOne.setOnClickListener(this);
    binding.imageFour.setOnClickListener(this);
    binding.imageThree.setOnClickListener(this);
    binding.badge.setOnClickListener(this);
    binding.recyclerView.addOnScrollListener(scrollListener);
    // The touch listener reports taps and long presses back to this page's onItemClick and
    // onItemLongClick.
    binding.recyclerView.setOnTouchListener(new RecyclerTouchListener(binding.recyclerView, this, this));
  }

  RecyclerView getRecyclerView() {
    return binding.recyclerView;
  }

  /**
   * Receives export results on the main thread: 1 reports success, anything else failure.
   */
  private final Handler exportHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      loadingDialog.dismiss();
      loadingDialog = null;
      if (msg.what == 1) {
        MainActivity.sessionStore.showMessage(R.string.download_success);
      } else {
        MainActivity.sessionStore.showMessage(R.string.failed);
      }
    }
  };

  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      // The cast also works for the grid, since GridLayoutManager extends LinearLayoutManager.
      // Each scroll starts favicon loads for visible non-header rows that are not already loading.
      LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
      if (llm == null) return;
      int first = llm.findFirstVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) return;
      int last = llm.findLastVisibleItemPosition();
      for (int i = first; i <= last; i++) {
        SiteItem item = adapter.getItem(i);
        if (!item.isLoading() && !item.isHeader())
          item.loadFavicon(i, adapter);
      }
    }
  };
}
