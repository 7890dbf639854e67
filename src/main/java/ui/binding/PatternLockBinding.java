/*
 * Holds a reference to the single PatternLockView child of the pattern_lock layout, whose root is
 * a RelativeLayout. inflate creates the view unattached, optionally adds it to the parent, and
 * calls bind. bind either finds the view with id pattern_lock_view or throws NullPointerException
 * naming that id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.andrognito.patternlockview.PatternLockView;

import net.belvavio.browser.R;

public final class PatternLockBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PatternLockView patternView;

  private PatternLockBinding(@NonNull RelativeLayout rootView,
      @NonNull PatternLockView patternView) {
    this.rootView = rootView;
    this.patternView = patternView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatternLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.pattern_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatternLockBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // With one lookup, the reported id is always pattern_lock_view.
    missingId: {
      id = R.id.pattern_lock_view;
      PatternLockView patternView = ViewBindings.findChildViewById(rootView, R.id.pattern_lock_view);
      if (patternView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here.
      return new PatternLockBinding((RelativeLayout) rootView, patternView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
