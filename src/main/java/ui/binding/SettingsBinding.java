package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.R;

/**
 * Binding of layout "settings" (a settings page): header with back button, title and a "more"
 * action; below it a container whose first child is the settings list.
 */
public final class SettingsBinding {
    private final ViewGroup root;

    public final View backButton;

    /** The arrow inside the back button (HomeMenuFragment calls it arrowIcon). */
    public final View backIcon;

    public final View arrowIcon;

    public final TextView title;

    /** The header's "more" action (id more). */
    public final View actionBar;

    public final FrameLayout container;

    public final RecyclerView recyclerView;

    private SettingsBinding(ViewGroup root) {
        this.root = root;
        backButton = root.findViewById(R.id.backButton);
        backIcon = root.findViewById(R.id.backIcon);
        arrowIcon = backIcon;
        title = root.findViewById(R.id.title);
        actionBar = root.findViewById(R.id.more);
        container = root.findViewById(R.id.container);
        recyclerView = root.findViewById(R.id.recyclerView);
    }

    public ViewGroup getRoot() {
        return root;
    }

    public static SettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.settings, parent, false);
        if (attachToParent) parent.addView(view);
        return new SettingsBinding((ViewGroup) view);
    }
}
