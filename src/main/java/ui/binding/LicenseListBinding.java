package ui.binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.shared.AppUtils;
import net.belvavio.browser.R;

/** The licence page: a single RecyclerView, built in code. */
public final class LicenseListBinding {
    public final RecyclerView list;

    private LicenseListBinding(RecyclerView list) {
        this.list = list;
    }

    public RecyclerView getRoot() {
        return list;
    }

    public static LicenseListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque, so the page covers the settings list it is opened over.
        list.setBackgroundResource(AppUtils.getThemeAttrResourceId(inflater.getContext(), R.attr.listBackgroundColor));
        if (attach && parent != null) parent.addView(list);
        return new LicenseListBinding(list);
    }
}
