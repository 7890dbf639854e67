/*
 * Holds typed references to the children of the constraint_switch layout, whose root is a
 * ConstraintLayout. The children are a Barrier, a CheckBox, three TextViews, an ImageView and the
 * app's ColorSwitch. inflate creates the layout unattached, adds it to the parent on request, and
 * delegates to bind. bind resolves all seven children by id in a fixed order and returns the
 * binding only if none is missing; otherwise it throws NullPointerException with the first missing
 * id's resource name.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.ColorSwitch;

public final class ConstraintSwitchBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Even a layout helper such as the Barrier is a required view, so removing it from the layout
   * makes bind throw.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final CheckBox sound;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  @NonNull
  public final ImageView imgRefresh;

  @NonNull
  public final TextView text3;

  @NonNull
  public final ColorSwitch toggle;

  private ConstraintSwitchBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull CheckBox sound, @NonNull TextView text1, @NonNull TextView text2,
      @NonNull ImageView imgRefresh, @NonNull TextView text3, @NonNull ColorSwitch toggle) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.sound = sound;
    this.text1 = text1;
    this.text2 = text2;
    this.imgRefresh = imgRefresh;
    this.text3 = text3;
    this.toggle = toggle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConstraintSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, a null parent makes addView throw. With false, parent is only used
    // for layout params.
    View root = inflater.inflate(R.layout.constraint_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConstraintSwitchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks stop at the first gap, so the id held in the variable always belongs to the earliest
    // missing view in this order.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, R.id.barrier);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.sound;
      CheckBox sound = ViewBindings.findChildViewById(rootView, R.id.sound);
      if (sound == null) {
        break missingId;
      }

      // The text fields bind to switch_text1 and switch_text2, not to ids matching their own
      // names.
      id = R.id.switch_text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, R.id.switch_text1);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.switch_text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, R.id.switch_text2);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.img_refresh;
      ImageView imgRefresh = ViewBindings.findChildViewById(rootView, R.id.img_refresh);
      if (imgRefresh == null) {
        break missingId;
      }

      id = R.id.text3;
      TextView text3 = ViewBindings.findChildViewById(rootView, R.id.text3);
      if (text3 == null) {
        break missingId;
      }

      id = R.id.toggle;
      // The lookup's return type is inferred from the assignment, so a view with this id that is
      // not a ColorSwitch fails with ClassCastException, not a null result.
      ColorSwitch toggle = ViewBindings.findChildViewById(rootView, R.id.toggle);
      if (toggle == null) {
        break missingId;
      }

      // The root is cast only after every child has been found. A non-ConstraintLayout root
      // therefore fails here with ClassCastException.
      return new ConstraintSwitchBinding((ConstraintLayout) rootView, barrier, sound, text1, text2,
          imgRefresh, text3, toggle);
    }
    // Reached only by a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
