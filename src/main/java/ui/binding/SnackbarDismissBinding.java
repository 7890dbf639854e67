/*
 * Inflates R.layout.snackbar_dismiss and hands the root to bind. bind requires both messageText
 * and actionButton to be present. It either returns a complete binding or throws naming the first
 * id it could not find, so no field of a returned binding is null.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

/**
 * Binds R.layout.snackbar_dismiss (the dismissable snackbar of app.ui2.Snackbar): a FrameLayout root
 * holding messageText and actionButton.
 */
public final class SnackbarDismissBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final View actionButton;

  private SnackbarDismissBinding(@NonNull FrameLayout rootView, @NonNull TextView messageText,
      @NonNull View actionButton) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.actionButton = actionButton;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SnackbarDismissBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with the parent used only to resolve layout params, and then added by
    // hand when asked.
    View root = inflater.inflate(R.layout.snackbar_dismiss, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SnackbarDismissBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id before it can break out of the block, so the code after the block
    // knows which view was missing. A successful return inside the block skips the throw.
    missingId: {
      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, R.id.messageText);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.actionButton;
      View actionButton = ViewBindings.findChildViewById(rootView, R.id.actionButton);
      if (actionButton == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout's root is not a FrameLayout.
      return new SnackbarDismissBinding((FrameLayout) rootView, messageText, actionButton);
    }
    // getResourceName gives the full "package:id/name" form of the missing id for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
