/*
 * Holds typed references to the six required children of the scroll_check layout, whose root is a
 * ScrollView. The children are two holders, a RecyclerView, a TextView, a SeekBar and a CheckBox.
 * inflate creates the layout unattached, adds it to the parent on request, and delegates to bind.
 * bind checks each id in a fixed order and returns the binding only when every child is present;
 * otherwise it throws NullPointerException naming the first id not found.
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
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollCheckBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * restoreHolder and restore are bound independently by id, so the binding itself does not show
   * which one contains the other.
   */
  @NonNull
  public final FrameLayout restoreHolder;

  @NonNull
  public final RecyclerView restore;

  @NonNull
  public final LinearLayout seekBarHolder;

  @NonNull
  public final TextView seekBarText;

  @NonNull
  public final SeekBar sizeSeek;

  @NonNull
  public final CheckBox sizeWatch;

  private ScrollCheckBinding(@NonNull ScrollView rootView, @NonNull FrameLayout restoreHolder,
      @NonNull RecyclerView restore, @NonNull LinearLayout seekBarHolder,
      @NonNull TextView seekBarText, @NonNull SeekBar sizeSeek, @NonNull CheckBox sizeWatch) {
    this.rootView = rootView;
    this.restoreHolder = restoreHolder;
    this.restore = restore;
    this.seekBarHolder = seekBarHolder;
    this.seekBarText = seekBarText;
    this.sizeSeek = sizeSeek;
    this.sizeWatch = sizeWatch;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater compute layout params without attaching. A null parent
    // combined with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.scroll_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollCheckBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The id variable is reassigned before each lookup, so after a break it names the earliest
    // missing view in this sequence.
    missingId: {
      id = R.id.restore_holder;
      FrameLayout restoreHolder = ViewBindings.findChildViewById(rootView, R.id.restore_holder);
      if (restoreHolder == null) {
        break missingId;
      }

      id = R.id.restore;
      RecyclerView restore = ViewBindings.findChildViewById(rootView, R.id.restore);
      if (restore == null) {
        break missingId;
      }

      id = R.id.seek_bar_holder;
      LinearLayout seekBarHolder = ViewBindings.findChildViewById(rootView, R.id.seek_bar_holder);
      if (seekBarHolder == null) {
        break missingId;
      }

      id = R.id.seek_bar_text;
      TextView seekBarText = ViewBindings.findChildViewById(rootView, R.id.seek_bar_text);
      if (seekBarText == null) {
        break missingId;
      }

      // The SeekBar and CheckBox fields come from size_seek and size_watch, matching their ids
      // only loosely.
      id = R.id.size_seek;
      SeekBar sizeSeek = ViewBindings.findChildViewById(rootView, R.id.size_seek);
      if (sizeSeek == null) {
        break missingId;
      }

      id = R.id.size_watch;
      CheckBox sizeWatch = ViewBindings.findChildViewById(rootView, R.id.size_watch);
      if (sizeWatch == null) {
        break missingId;
      }

      // The ScrollView cast comes after all lookups, so a root of another type fails with
      // ClassCastException rather than the missing-view error.
      return new ScrollCheckBinding((ScrollView) rootView, restoreHolder, restore, seekBarHolder,
          seekBarText, sizeSeek, sizeWatch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
