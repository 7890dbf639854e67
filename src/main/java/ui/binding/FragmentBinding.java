/*
 * Builds the homepage settings page in code. A vertical root with an opaque background holds a
 * hidden RadioGroup and then a RecyclerView list. The group holds three RadioButtons, added in the
 * order desk, option, normal. inflate hands these views to the constructor, and callers use them
 * through the public fields.
 */
package ui.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.AppUtils;
import net.belvavio.browser.R;

/**
 * The homepage settings page: a radio group (R.id.RadioGroup_runmode with desk_btn, an unnamed option button,
 * normal_fastpage), hidden at first, above the option list. Built in code.
 */
public final class FragmentBinding {
    private final LinearLayout rootView;
    public final RadioGroup radioGroup;
    public final RadioButton deskBtn, optionBtn, normalFastpage;
    public final RecyclerView recyclerView;

    private FragmentBinding(LinearLayout rootView, RadioGroup radioGroup, RadioButton deskBtn, RadioButton optionBtn,
                            RadioButton normalFastpage, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.radioGroup = radioGroup;
        this.deskBtn = deskBtn;
        this.optionBtn = optionBtn;
        this.normalFastpage = normalFastpage;
        this.recyclerView = recyclerView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The id is set before the button joins the group, and RadioGroup tracks the checked button by
     * that id. A text of 0 leaves the label empty, since 0 is never a valid resource id.
     */
    private static RadioButton button(Context c, int id, int text) {
        RadioButton b = new RadioButton(c);
        b.setId(id);
        if (text != 0) b.setText(text);
        return b;
    }

    public static FragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        Context c = inflater.getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque, so the page covers the settings list it is opened over.
        root.setBackgroundResource(AppUtils.getThemeAttrResourceId(c, R.attr.listBackgroundColor));
        RadioGroup group = new RadioGroup(c);
        group.setId(R.id.RadioGroup_runmode);
        // While GONE, the group takes no space, so the list starts at the top of the page.
        group.setVisibility(View.GONE);
        RadioButton desk = button(c, R.id.desk_btn, R.string.desktop_mode);
        // This button has no id resource, so it gets an id generated at runtime. The id differs on
        // each inflate, so callers must compare against optionBtn.getId() rather than a constant.
        RadioButton option = button(c, View.generateViewId(), 0);
        RadioButton normal = button(c, R.id.normal_fastpage, R.string.faster_page);
        group.addView(desk);
        group.addView(option);
        group.addView(normal);
        root.addView(group);
        RecyclerView list = new RecyclerView(c);
        list.setLayoutManager(new LinearLayoutManager(c));
        // MATCH_PARENT height makes the list take the height left below the group.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // When attach is true but parent is null, the root is returned without being attached.
        if (attach && parent != null) parent.addView(root);
        return new FragmentBinding(root, group, desk, option, normal, list);
    }
}
