/*
 * Binds the scroll_detail layout, whose root is a ScrollView, to eleven children: ten text views
 * and one divider held as a plain View. Both inflate methods end in bind. The shorter one passes
 * no parent, so the root stays detached and gets no parent-derived layout parameters. bind
 * searches for the children one by one and stops at the first absent ID, which it names in a
 * NullPointerException. The binding is constructed only once all eleven children are present.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollDetailBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView titleText;

  /**
   * Typed as View, so any view class under this ID satisfies the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView valueOne;

  @NonNull
  public final TextView valueTwo;

  @NonNull
  public final TextView valueThree;

  @NonNull
  public final TextView valueFour;

  @NonNull
  public final TextView valueFive;

  @NonNull
  public final TextView valueSix;

  @NonNull
  public final TextView textValue;

  /**
   * Private, so the only way to obtain an instance is through bind, where every argument has been
   * checked for null.
   */
  private ScrollDetailBinding(@NonNull ScrollView rootView, @NonNull TextView firstText,
      @NonNull TextView secondText, @NonNull TextView titleText, @NonNull View divider,
      @NonNull TextView valueOne, @NonNull TextView valueTwo, @NonNull TextView valueThree,
      @NonNull TextView valueFour, @NonNull TextView valueFive, @NonNull TextView valueSix,
      @NonNull TextView textValue) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.titleText = titleText;
    this.divider = divider;
    this.valueOne = valueOne;
    this.valueTwo = valueTwo;
    this.valueThree = valueThree;
    this.valueFour = valueFour;
    this.valueFive = valueFive;
    this.valueSix = valueSix;
    this.textValue = textValue;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches only on request. A true flag with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.scroll_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollDetailBinding bind(@NonNull View rootView) {
    // Stays at the last ID searched, so it identifies the missing child when the block is left
    // early.
    int id;
    missingId: {
      id = R.id.firstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.secondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.divider;
      // Because the target type is View, this lookup fails only when the ID is absent, never on
      // the view's class.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.valueOne;
      TextView valueOne = ViewBindings.findChildViewById(rootView, id);
      if (valueOne == null) {
        break missingId;
      }

      id = R.id.valueTwo;
      TextView valueTwo = ViewBindings.findChildViewById(rootView, id);
      if (valueTwo == null) {
        break missingId;
      }

      id = R.id.valueThree;
      TextView valueThree = ViewBindings.findChildViewById(rootView, id);
      if (valueThree == null) {
        break missingId;
      }

      id = R.id.valueFour;
      TextView valueFour = ViewBindings.findChildViewById(rootView, id);
      if (valueFour == null) {
        break missingId;
      }

      id = R.id.valueFive;
      TextView valueFive = ViewBindings.findChildViewById(rootView, id);
      if (valueFive == null) {
        break missingId;
      }

      id = R.id.valueSix;
      TextView valueSix = ViewBindings.findChildViewById(rootView, id);
      if (valueSix == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      // Reached only after eleven successful lookups. A root that is not a ScrollView throws
      // ClassCastException only now.
      return new ScrollDetailBinding((ScrollView) rootView, firstText, secondText, titleText,
          divider, valueOne, valueTwo, valueThree, valueFour, valueFive, valueSix, textValue);
    }
    // Example: if the first seven children exist but valueFour does not, id holds R.id.valueFour,
    // and valueFive, valueSix and textValue are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
