/*
 * Wraps the inflated browser screen in one object that holds typed references to thirty-one views
 * found by id beneath the root, plus the root FrameLayout itself. bind walks the tree once,
 * looking up each required view in a fixed order, and stops at the first one that is absent. It
 * reports that view through a NullPointerException carrying its resource name. Both inflate
 * overloads build the tree from a layout resource, optionally attach it to a parent and then pass
 * it to bind, so every instance is created by bind. All fields are final and set only in the
 * private constructor, so a binding never changes after creation.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;
import net.belvavio.browser.widget.AddAppBar;
import net.belvavio.browser.widget.BookmarkView;
import net.belvavio.browser.widget.MainSwipeRefresh;
import net.belvavio.browser.widget.ScrollBar;
import net.belvavio.browser.widget.SoftKey;

public final class BrowserBinding {

    /**
     * The inflated root, reachable from outside only through getRoot. bind stores the same cast
     * FrameLayout here and in contentFrame.
     */
    private final FrameLayout rootView;

    /**
     * Each public field is non-null once construction finishes, because bind calls the constructor
     * only after every lookup has returned a view.
     */
    public final AddAppBar addAppBar;

    public final AppBarLayout appBarLayout;

    public final FrameLayout bottomFrame;

    public final BookmarkView bookmarkView;

    public final ImageView leftIcon;

    public final ImageView iconF;

    /**
     * Not looked up by id: bind passes the root itself for this parameter. contentFrame and
     * getRoot() therefore return the same FrameLayout object, and anything done through one is
     * visible through the other.
     */
    public final FrameLayout contentFrame;

    public final ImageView iconD;

    public final ImageView iconG;

    public final TextView titleText;

    public final LinearLayout linearContainer;

    public final ImageView leftImage;

    public final ImageView rightIconB;

    public final ImageView iconB;

    public final ProgressBar progressBar;

    public final FrameLayout leftFrame;

    public final ImageView iconH;

    public final EditText urlField;

    public final ImageView iconI;

    public final CollapsingToolbarLayout collapsingToolbar;

    public final FrameLayout footerFrame;

    public final FrameLayout rightFrame;

    public final ScrollBar scrollBar;

    public final ImageView rightIconC;

    public final ImageView rightIconD;

    public final ImageView iconA;

    public final SoftKey softKey;

    public final MainSwipeRefresh swipeRefresh;

    /**
     * Declared as plain View because bind applies no cast to it, so a widget of any class carrying
     * this id is accepted.
     */
    public final View divider;

    public final ImageView iconC;

    public final ImageView iconE;

    public final ImageView rightIconA;

    /**
     * Assigns each parameter to its field one to one. The parameter order differs from the field
     * declaration order, so callers must pass arguments in exactly this sequence. Many parameters
     * share the type ImageView or FrameLayout, so swapped arguments of the same type still compile
     * and silently bind the wrong view.
     */
    private BrowserBinding(FrameLayout rootView, AddAppBar addAppBar, AppBarLayout appBarLayout, FrameLayout contentFrame,
            BookmarkView bookmarkView, LinearLayout linearContainer, ImageView leftIcon, FrameLayout leftFrame,
            ImageView leftImage, FrameLayout rightFrame, ImageView rightIconA, ImageView rightIconB, ImageView rightIconC,
            ImageView rightIconD, View divider, ProgressBar progressBar, ImageView iconA, ImageView iconB, ImageView iconC,
            ScrollBar scrollBar, ImageView iconD, EditText urlField, SoftKey softKey, ImageView iconE, MainSwipeRefresh swipeRefresh,
            ImageView iconF, FrameLayout bottomFrame, TextView titleText, CollapsingToolbarLayout collapsingToolbar,
            ImageView iconG, FrameLayout footerFrame, ImageView iconH, ImageView iconI) {
        this.rootView = rootView;
        this.addAppBar = addAppBar;
        this.appBarLayout = appBarLayout;
        this.contentFrame = contentFrame;
        this.bookmarkView = bookmarkView;
        this.linearContainer = linearContainer;
        this.leftIcon = leftIcon;
        this.leftFrame = leftFrame;
        this.leftImage = leftImage;
        this.rightFrame = rightFrame;
        this.rightIconA = rightIconA;
        this.rightIconB = rightIconB;
        this.rightIconC = rightIconC;
        this.rightIconD = rightIconD;
        this.divider = divider;
        this.progressBar = progressBar;
        this.iconA = iconA;
        this.iconB = iconB;
        this.iconC = iconC;
        this.scrollBar = scrollBar;
        this.iconD = iconD;
        this.urlField = urlField;
        this.softKey = softKey;
        this.iconE = iconE;
        this.swipeRefresh = swipeRefresh;
        this.iconF = iconF;
        this.bottomFrame = bottomFrame;
        this.titleText = titleText;
        this.collapsingToolbar = collapsingToolbar;
        this.iconG = iconG;
        this.footerFrame = footerFrame;
        this.iconH = iconH;
        this.iconI = iconI;
    }

    /**
     * Runs every lookup inside a chain of nested null checks, and only the innermost branch
     * returns. Any missing view lets control fall out of the labeled block to the throw below.
     * Each found view is cast to its declared type on the spot, so a view of another class with
     * the right id raises ClassCastException at that step instead of the missing-view error.
     */
    @NonNull
    public static BrowserBinding bind(@NonNull View rootView) {
        // Holds the id being tried at the moment. It is reassigned just before each
        // findChildViewById call, so when a null check fails it still identifies the view that was
        // missing.
        int id;
        missingId: {
            // ViewBindings.findChildViewById searches the views beneath rootView and returns null
            // rather than throwing when none carries the id. That null is what the if below tests.
            id = 2131361868;
            AddAppBar addAppBar = (AddAppBar) ViewBindings.findChildViewById(rootView, id);
            if (addAppBar != null) {
                id = 2131361883;
                AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
                if (appBarLayout != null) {
                    // The root is cast to FrameLayout here, after the first two lookups. A layout
                    // whose root is another class fails with ClassCastException only if addAppBar
                    // and appBarLayout were both found. The same reference is later passed as both
                    // rootView and contentFrame.
                    FrameLayout home = (FrameLayout) rootView;

                    id = 2131361920;
                    BookmarkView bookmarkView = (BookmarkView) ViewBindings.findChildViewById(rootView, id);
                    if (bookmarkView != null) {
                        id = 2131361922;
                        LinearLayout linearContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (linearContainer != null) {
                            id = 2131361963;
                            ImageView leftIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                            if (leftIcon != null) {
                                // This id is taken from the R class instead of an integer literal.
                                // The lookup, cast and null check behave exactly like the
                                // neighbouring steps.
                                id = R.id.page_container;
                                FrameLayout leftFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                if (leftFrame != null) {
                                    id = 2131361996;
                                    ImageView leftImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (leftImage != null) {
                                        id = 2131362169;
                                        FrameLayout rightFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (rightFrame != null) {
                                            id = 2131362185;
                                            ImageView rightIconA = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                            if (rightIconA != null) {
                                                id = 2131362210;
                                                ImageView rightIconB = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                if (rightIconB != null) {
                                                    id = 2131362247;
                                                    ImageView rightIconC = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                    if (rightIconC != null) {
                                                        id = 2131362271;
                                                        ImageView rightIconD = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                        if (rightIconD != null) {
                                                            id = 2131362374;
                                                            // No cast here, matching the View-typed divider
                                                            // field. Only absence of the id can make this step
                                                            // fail.
                                                            View divider = ViewBindings.findChildViewById(rootView, id);
                                                            if (divider != null) {
                                                                id = 2131362386;
                                                                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                                                if (progressBar != null) {
                                                                    id = 2131362395;
                                                                    ImageView iconA = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (iconA != null) {
                                                                        id = 2131362397;
                                                                        ImageView iconB = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (iconB != null) {
                                                                            id = 2131362400;
                                                                            ImageView iconC = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (iconC != null) {
                                                                                id = 2131362417;
                                                                                ScrollBar scrollBar = (ScrollBar) ViewBindings.findChildViewById(rootView, id);
                                                                                if (scrollBar != null) {
                                                                                    id = 2131362422;
                                                                                    ImageView iconD = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (iconD != null) {
                                                                                        id = 2131362425;
                                                                                        EditText urlField = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (urlField != null) {
                                                                                            id = 2131362501;
                                                                                            SoftKey softKey = (SoftKey) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (softKey != null) {
                                                                                                id = 2131362522;
                                                                                                ImageView iconE = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (iconE != null) {
                                                                                                    id = 2131362539;
                                                                                                    MainSwipeRefresh swipeRefresh = (MainSwipeRefresh) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (swipeRefresh != null) {
                                                                                                        id = 2131362541;
                                                                                                        ImageView iconF = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (iconF != null) {
                                                                                                            // bottomFrame is looked up before titleText although
                                                                                                            // its id value is higher. Lookup order follows the
                                                                                                            // constructor arguments, not id order, so a layout
                                                                                                            // lacking both reports bottomFrame.
                                                                                                            id = 2131362555;
                                                                                                            FrameLayout bottomFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (bottomFrame != null) {
                                                                                                                id = 2131362545;
                                                                                                                TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (titleText != null) {
                                                                                                                    id = 2131362602;
                                                                                                                    CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (collapsingToolbar != null) {
                                                                                                                        id = 2131362605;
                                                                                                                        ImageView iconG = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (iconG != null) {
                                                                                                                            id = 2131362639;
                                                                                                                            FrameLayout footerFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (footerFrame != null) {
                                                                                                                                id = 2131362656;
                                                                                                                                ImageView iconH = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (iconH != null) {
                                                                                                                                    id = 2131362670;
                                                                                                                                    ImageView iconI = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (iconI != null) {
                                                                                                                                        // Reached only when all thirty-one lookups returned
                                                                                                                                        // views. home is passed twice, filling both rootView
                                                                                                                                        // and contentFrame.
                                                                                                                                        return new BrowserBinding(home, addAppBar, appBarLayout, home, bookmarkView, linearContainer,
                                                                                                                                                leftIcon, leftFrame, leftImage, rightFrame, rightIconA, rightIconB, rightIconC,
                                                                                                                                                rightIconD, divider, progressBar, iconA, iconB, iconC, scrollBar, iconD, urlField,
                                                                                                                                                softKey, iconE, swipeRefresh, iconF, bottomFrame, titleText, collapsingToolbar,
                                                                                                                                                iconG, footerFrame, iconH, iconI);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever a lookup returned null. For example, if addAppBar is found but
        // appBarLayout is not, id was last set for appBarLayout, so its name is resolved here and
        // none of the later lookups or casts run. getResourceName throws
        // Resources.NotFoundException instead if the id is unknown to the view's resources.
        String missingId = rootView.getResources().getResourceName(id);
        // A layout that does not match the binding ends in an unchecked exception, never in a
        // binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Passes no parent and no attaching. The root therefore gets no layout params from a
     * container, and the caller must add it to a view hierarchy itself.
     */
    @NonNull
    public static BrowserBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout resource, optionally adds the root to parent, then resolves all child
     * views through bind, so a mismatched layout fails here rather than later.
     */
    @NonNull
    public static BrowserBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attachToParent is true, so the
        // inflater returns the new root rather than parent. When parent is given, it only supplies
        // layout params for that root.
        View root = inflater.inflate(2131558481, parent, false);
        // Attaching happens by hand after inflation. With attachToParent true and parent null,
        // addView is invoked on null and throws NullPointerException before bind runs.
        if (attachToParent) {
            parent.addView(root);
        }
        // Lookups start from the inflated root, never from parent, so other children already
        // inside parent cannot satisfy any of the ids.
        return bind(root);
    }

    /**
     * Returns the root captured by bind, which is the same object as contentFrame.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
