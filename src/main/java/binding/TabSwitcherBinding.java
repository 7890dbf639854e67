/*
 * Builds the tab switcher page in code as a ConstraintLayout, then returns typed references to its
 * parts. The toolbar is pinned to the top, and a zero-height footer is pinned to the bottom. A
 * carousel sits on the footer's top edge, and the tab list stretches between the toolbar and the
 * carousel. Vertical placement relies on ids: the toolbar and carousel use resource ids, and the
 * footer uses a generated one.
 */
package binding;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.belvavio.browser.R;

/**
 * Tab switcher page: a toolbar (id selection_toolbar) with menu, title, search, new-tab and more
 * buttons; below it the tab list area (tabList) holding tabContainer; then the carousel strip
 * (id carousel_widget) and the footer. Built in code.
 */
public final class TabSwitcherBinding {
    private final ConstraintLayout rootView;
    public final LinearLayout toolbar;
    public final LinearLayout toolbarStart;
    public final LinearLayout toolbarMiddle;
    public final LinearLayout toolbarEnd;
    public final ImageView menuButton;
    public final TextView titleText;
    public final ImageView searchButton;
    public final ImageView newTabButton;
    public final ImageView moreButton;
    public final FrameLayout tabList;
    public final FrameLayout tabContainer;
    public final TextView emptyView;
    public final View carousel;
    public final View footer;

    private TabSwitcherBinding(ConstraintLayout rootView, LinearLayout toolbar, LinearLayout toolbarStart,
                               LinearLayout toolbarMiddle, LinearLayout toolbarEnd, ImageView menuButton,
                               TextView titleText, ImageView searchButton, ImageView newTabButton,
                               ImageView moreButton, FrameLayout tabList, FrameLayout tabContainer,
                               TextView emptyView, View carousel, View footer) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.toolbarStart = toolbarStart;
        this.toolbarMiddle = toolbarMiddle;
        this.toolbarEnd = toolbarEnd;
        this.menuButton = menuButton;
        this.titleText = titleText;
        this.searchButton = searchButton;
        this.newTabButton = newTabButton;
        this.moreButton = moreButton;
        this.tabList = tabList;
        this.tabContainer = tabContainer;
        this.emptyView = emptyView;
        this.carousel = carousel;
        this.footer = footer;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Creates a 48 dp square icon button with 12 dp padding, which leaves a 24 dp icon, and
     * appends it to the given row in call order.
     */
    private static ImageView button(Context c, int icon, LinearLayout into) {
        ImageView b = new ImageView(c);
        b.setImageResource(icon);
        int p = TabListItemBinding.dp(c, 12);
        b.setPadding(p, p, p, p);
        into.addView(b, new LinearLayout.LayoutParams(TabListItemBinding.dp(c, 48), TabListItemBinding.dp(c, 48)));
        return b;
    }

    public static TabSwitcherBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context c = inflater.getContext();
        ConstraintLayout root = new ConstraintLayout(c);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout toolbar = new LinearLayout(c);
        toolbar.setId(R.id.selection_toolbar);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout start = new LinearLayout(c);
        LinearLayout middle = new LinearLayout(c);
        middle.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout end = new LinearLayout(c);
        // start and end wrap their buttons, and middle takes all remaining width through weight 1.
        toolbar.addView(start);
        toolbar.addView(middle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        toolbar.addView(end);
        ImageView menuButton = button(c, android.R.drawable.ic_menu_sort_by_size, start);
        TextView titleText = new TextView(c);
        titleText.setText(R.string.opens);
        // Inside middle, the weighted title pushes the search button to middle's end, right next
        // to the end group.
        middle.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView searchButton = button(c, android.R.drawable.ic_menu_search, middle);
        ImageView newTabButton = button(c, android.R.drawable.ic_input_add, end);
        ImageView moreButton = button(c, android.R.drawable.ic_menu_more, end);
        // The 56 dp toolbar is attached to the parent's top only. Its width spans the parent
        // through MATCH_PARENT.
        ConstraintLayout.LayoutParams tp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, TabListItemBinding.dp(c, 56));
        tp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(toolbar, tp);

        View footer = new View(c);
        // A real id is needed because the carousel's constraints refer to the footer by id, and a
        // new View has none.
        footer.setId(View.generateViewId());
        ConstraintLayout.LayoutParams fp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        fp.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID;   // zero height at the bottom, so the list fills above
        fp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(footer, fp);

        View carousel = new View(c);
        carousel.setId(R.id.carousel_widget);
        // A height of 0 means the height is set by the constraints. Both the top and the bottom
        // are tied to the footer's top, so the carousel resolves to zero height on that edge
        // unless its params change.
        ConstraintLayout.LayoutParams cp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        cp.topToTop = footer.getId();
        cp.bottomToTop = footer.getId();
        root.addView(carousel, cp);

        FrameLayout tabList = new FrameLayout(c);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        // The list is bounded by the toolbar above and the carousel below. With both at their
        // sizes here, it fills everything under the toolbar.
        lp.topToBottom = R.id.selection_toolbar;
        lp.bottomToTop = R.id.carousel_widget;
        root.addView(tabList, lp);
        FrameLayout tabContainer = new FrameLayout(c);
        // tabContainer fills tabList and is the view that tab content goes into.
        tabList.addView(tabContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView emptyView = new TextView(c);
        emptyView.setText(R.string.noSelection);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        // The empty message starts out GONE and is 100 dp tall. It sits at the top of tabList,
        // over tabContainer, because it is added after it.
        tabList.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TabListItemBinding.dp(c, 100)));

        if (attachToParent && parent != null) parent.addView(root);
        return new TabSwitcherBinding(root, toolbar, start, middle, end, menuButton, titleText, searchButton,
                newTabButton, moreButton, tabList, tabContainer, emptyView, carousel, footer);
    }
}
