/*
 * Inflates R.layout.shopping, casts its root to LinearLayout and looks up the lists, progress
 * view, sort bar, search controls and the three sort labels by id once. Callers read them through
 * the public fields.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.R;

/**
 * Binding of layout "shopping" (the shopping screen): search row, sort bar, home and result lists.
 */
public final class ShoppingBinding {
    private final LinearLayout root;

    public final RecyclerView homeList;

    public final RecyclerView resultList;

    public final View progress;

    public final View sortBar;

    public final View searchButton;

    public final EditText searchInput;

    public final TextView sortScore;

    public final TextView sortPriceAsc;

    public final TextView sortPriceDesc;

    /**
     * An id the layout lacks leaves its field null, because findViewById returns null instead of
     * failing.
     */
    private ShoppingBinding(LinearLayout root) {
        this.root = root;
        homeList = root.findViewById(R.id.homeList);
        resultList = root.findViewById(R.id.resultList);
        progress = root.findViewById(R.id.progress);
        sortBar = root.findViewById(R.id.sortBar);
        searchButton = root.findViewById(R.id.searchButton);
        searchInput = root.findViewById(R.id.searchInput);
        sortScore = root.findViewById(R.id.sortScore);
        sortPriceAsc = root.findViewById(R.id.sortPriceAsc);
        sortPriceDesc = root.findViewById(R.id.sortPriceDesc);
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Passes a null parent, so the layout's root gets no layout params and its own
     * layout_width/height attributes are dropped until it is added somewhere.
     */
    public static ShoppingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ShoppingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.shopping, parent, false);
        // Callers must pass a non-null parent when attachToParent is true. The cast below throws
        // if the layout's root is not a LinearLayout.
        if (attachToParent) parent.addView(view);
        return new ShoppingBinding((LinearLayout) view);
    }
}
