/*
 * Holds typed references to the sixteen required children of the scroll_settings layout, whose
 * root is a ScrollView. The children are seven RecyclerViews, three FrameLayouts, four
 * LinearLayouts, a TextView and a SeekBar. inflate creates the layout without attaching,
 * optionally adds it to the parent, and passes it to bind. bind looks up every id in the order the
 * fields are declared and returns a binding only when all sixteen are found. Otherwise it throws
 * NullPointerException whose message carries the resource name of the first id that was missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollSettingsBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * barHolder, miniGroup and navigationGroup are FrameLayouts found by id. Which views, if any,
   * sit inside them is not set here.
   */
  @NonNull
  public final FrameLayout barHolder;

  @NonNull
  public final RecyclerView favorite;

  @NonNull
  public final FrameLayout miniGroup;

  @NonNull
  public final FrameLayout navigationGroup;

  @NonNull
  public final RecyclerView toolbar;

  @NonNull
  public final RecyclerView menu;

  @NonNull
  public final RecyclerView other;

  @NonNull
  public final LinearLayout reset;

  @NonNull
  public final RecyclerView searchEngine;

  @NonNull
  public final RecyclerView translate;

  @NonNull
  public final LinearLayout safeSearch;

  @NonNull
  public final TextView safeSearchInformation;

  @NonNull
  public final SeekBar safeSearchSeek;

  @NonNull
  public final LinearLayout surroundingWebsite;

  @NonNull
  public final RecyclerView link;

  @NonNull
  public final LinearLayout websearch;

  /**
   * Seventeen parameters, many of the same type, are matched by position only. Swapping two
   * RecyclerView arguments such as menu and other would compile and silently mix up the fields.
   */
  private ScrollSettingsBinding(@NonNull ScrollView rootView, @NonNull FrameLayout barHolder,
      @NonNull RecyclerView favorite, @NonNull FrameLayout miniGroup,
      @NonNull FrameLayout navigationGroup, @NonNull RecyclerView toolbar,
      @NonNull RecyclerView menu, @NonNull RecyclerView other, @NonNull LinearLayout reset,
      @NonNull RecyclerView searchEngine, @NonNull RecyclerView translate,
      @NonNull LinearLayout safeSearch, @NonNull TextView safeSearchInformation,
      @NonNull SeekBar safeSearchSeek, @NonNull LinearLayout surroundingWebsite,
      @NonNull RecyclerView link, @NonNull LinearLayout websearch) {
    this.rootView = rootView;
    this.barHolder = barHolder;
    this.favorite = favorite;
    this.miniGroup = miniGroup;
    this.navigationGroup = navigationGroup;
    this.toolbar = toolbar;
    this.menu = menu;
    this.other = other;
    this.reset = reset;
    this.searchEngine = searchEngine;
    this.translate = translate;
    this.safeSearch = safeSearch;
    this.safeSearchInformation = safeSearchInformation;
    this.safeSearchSeek = safeSearchSeek;
    this.surroundingWebsite = surroundingWebsite;
    this.link = link;
    this.websearch = websearch;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since addView is then called on it. With
    // false, parent only informs layout params.
    View root = inflater.inflate(R.layout.scroll_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups follow field order, so with both reset and translate missing, the error names reset
    // because it is checked first.
    missingId: {
      id = R.id.bar_holder;
      FrameLayout barHolder = ViewBindings.findChildViewById(rootView, R.id.bar_holder);
      if (barHolder == null) {
        break missingId;
      }

      id = R.id.favorite;
      RecyclerView favorite = ViewBindings.findChildViewById(rootView, R.id.favorite);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.mini_group;
      FrameLayout miniGroup = ViewBindings.findChildViewById(rootView, R.id.mini_group);
      if (miniGroup == null) {
        break missingId;
      }

      id = R.id.navigation_group;
      FrameLayout navigationGroup = ViewBindings.findChildViewById(rootView, R.id.navigation_group);
      if (navigationGroup == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RecyclerView toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.menu;
      RecyclerView menu = ViewBindings.findChildViewById(rootView, R.id.menu);
      if (menu == null) {
        break missingId;
      }

      // The seven RecyclerViews (favorite, toolbar, menu, other, searchEngine, translate, link)
      // are distinguished only by id. The binding sets none of their adapters or layout managers.
      id = R.id.other;
      RecyclerView other = ViewBindings.findChildViewById(rootView, R.id.other);
      if (other == null) {
        break missingId;
      }

      id = R.id.reset;
      LinearLayout reset = ViewBindings.findChildViewById(rootView, R.id.reset);
      if (reset == null) {
        break missingId;
      }

      id = R.id.search_engine;
      RecyclerView searchEngine = ViewBindings.findChildViewById(rootView, R.id.search_engine);
      if (searchEngine == null) {
        break missingId;
      }

      id = R.id.translate;
      RecyclerView translate = ViewBindings.findChildViewById(rootView, R.id.translate);
      if (translate == null) {
        break missingId;
      }

      // The safe search group binds a container, an information TextView and a SeekBar. Each is a
      // separate required view, so any one missing stops the whole bind.
      id = R.id.safe_search;
      LinearLayout safeSearch = ViewBindings.findChildViewById(rootView, R.id.safe_search);
      if (safeSearch == null) {
        break missingId;
      }

      id = R.id.safe_search_information;
      TextView safeSearchInformation = ViewBindings.findChildViewById(rootView, R.id.safe_search_information);
      if (safeSearchInformation == null) {
        break missingId;
      }

      id = R.id.safe_search_seek;
      SeekBar safeSearchSeek = ViewBindings.findChildViewById(rootView, R.id.safe_search_seek);
      if (safeSearchSeek == null) {
        break missingId;
      }

      id = R.id.surrounding_website;
      LinearLayout surroundingWebsite = ViewBindings.findChildViewById(rootView, R.id.surrounding_website);
      if (surroundingWebsite == null) {
        break missingId;
      }

      id = R.id.link;
      RecyclerView link = ViewBindings.findChildViewById(rootView, R.id.link);
      if (link == null) {
        break missingId;
      }

      id = R.id.websearch;
      LinearLayout websearch = ViewBindings.findChildViewById(rootView, R.id.websearch);
      if (websearch == null) {
        break missingId;
      }

      // Arguments are passed in constructor order, which matches the lookup order above. The
      // ScrollView cast runs only after every child was found, so a wrong root type throws
      // ClassCastException.
      return new ScrollSettingsBinding((ScrollView) rootView, barHolder, favorite, miniGroup,
          navigationGroup, toolbar, menu, other, reset, searchEngine, translate, safeSearch,
          safeSearchInformation, safeSearchSeek, surroundingWebsite, link, websearch);
    }
    // Reached only by a break, with id holding the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
