/*
 * Holds typed references to the eight required children of the swipe_refresh layout. Despite the
 * layout name, the root is a ScrollView, and the SwipeRefreshLayout is one of the children, found
 * by the web_refresh id. inflate creates the layout unattached, adds it to the parent if asked,
 * and calls bind. bind looks up each child by id in a fixed order and returns the binding only
 * when every one is present; otherwise it throws NullPointerException naming the first missing id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class SwipeRefreshBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Bound from the list id, while restoreHolder comes from list_restore_holder, so the field names
   * do not mirror their ids.
   */
  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final FrameLayout restoreHolder;

  @NonNull
  public final CheckBox sizeWatch;

  @NonNull
  public final TextView text;

  @NonNull
  public final SeekBar textSize;

  @NonNull
  public final LinearLayout textSizeHolder;

  @NonNull
  public final FrameLayout topBarHolder;

  /**
   * The SwipeRefreshLayout is only referenced here. No refresh listener or state is set up by the
   * binding.
   */
  @NonNull
  public final SwipeRefreshLayout webRefresh;

  private SwipeRefreshBinding(@NonNull ScrollView rootView, @NonNull RecyclerView listView,
      @NonNull FrameLayout restoreHolder, @NonNull CheckBox sizeWatch, @NonNull TextView text,
      @NonNull SeekBar textSize, @NonNull LinearLayout textSizeHolder,
      @NonNull FrameLayout topBarHolder, @NonNull SwipeRefreshLayout webRefresh) {
    this.rootView = rootView;
    this.listView = listView;
    this.restoreHolder = restoreHolder;
    this.sizeWatch = sizeWatch;
    this.text = text;
    this.textSize = textSize;
    this.textSizeHolder = textSizeHolder;
    this.topBarHolder = topBarHolder;
    this.webRefresh = webRefresh;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwipeRefreshBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    // Passing parent with attach false only supplies layout params.
    View root = inflater.inflate(R.layout.swipe_refresh, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwipeRefreshBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookup order is list, list_restore_holder, size_watch, text, text_size, text_size_holder,
    // top_bar_holder, web_refresh. Only the first absent one is reported, even if several are
    // missing.
    missingId: {
      id = R.id.list;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, R.id.list);
      if (listView == null) {
        break missingId;
      }

      id = R.id.list_restore_holder;
      FrameLayout restoreHolder = ViewBindings.findChildViewById(rootView, R.id.list_restore_holder);
      if (restoreHolder == null) {
        break missingId;
      }

      id = R.id.size_watch;
      CheckBox sizeWatch = ViewBindings.findChildViewById(rootView, R.id.size_watch);
      if (sizeWatch == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, R.id.text);
      if (text == null) {
        break missingId;
      }

      // The SeekBar field textSize and its container textSizeHolder are separate required views,
      // each with its own id.
      id = R.id.text_size;
      SeekBar textSize = ViewBindings.findChildViewById(rootView, R.id.text_size);
      if (textSize == null) {
        break missingId;
      }

      id = R.id.text_size_holder;
      LinearLayout textSizeHolder = ViewBindings.findChildViewById(rootView, R.id.text_size_holder);
      if (textSizeHolder == null) {
        break missingId;
      }

      id = R.id.top_bar_holder;
      FrameLayout topBarHolder = ViewBindings.findChildViewById(rootView, R.id.top_bar_holder);
      if (topBarHolder == null) {
        break missingId;
      }

      id = R.id.web_refresh;
      SwipeRefreshLayout webRefresh = ViewBindings.findChildViewById(rootView, R.id.web_refresh);
      if (webRefresh == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all eight children were found, so a different
      // root type fails here with ClassCastException.
      return new SwipeRefreshBinding((ScrollView) rootView, listView, restoreHolder, sizeWatch, text,
          textSize, textSizeHolder, topBarHolder, webRefresh);
    }
    // The id left in the variable is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
