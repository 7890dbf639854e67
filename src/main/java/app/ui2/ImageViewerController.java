/*
 * Shows a full-screen image pager over the activity's decor view, with a bar of four optional
 * action icons. setItems creates the adapter, and it must run before getItem, getCurrentItem or
 * removeItem, which use the adapter without a null check. show attaches the overlay, registers the
 * back callback and, in light theme mode 1, blackens the status bar. dismiss undoes each of those
 * steps in turn. Tapping an image hides or shows both the icon bar and the system bars chosen by
 * systemUiFlags. The controlsVisible field tracks which state is current.
 */
package app.ui2;

import app.download.list.DownloadRow;

import app.ui.Settings;

import app.popupmenu.PopupLayout;

import app.shared.PageTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.widget.TouchTracker;

import ui.binding.QuadIconBinding;

public class ImageViewerController implements View.OnClickListener {
    private final int systemUiFlags;
    private final Context context;
    private final SizeChangeLayout root;
    private final QuadIconBinding binding;
    private final Window window;
    private final WindowInsetsControllerCompat insetsController;
    private final TouchTracker viewPager;
    /**
     * Null until setItems runs.
     */
    private ImagePagerAdapter adapter;
    private ImageView toggleButton;
    private boolean shown;
    /**
     * Kept so dismiss can detach the overlay from the same decor view that show used.
     */
    private FrameLayout decorParent;
    private PopupLayout.OnDismissListener dismissListener;
    /**
     * Starts true because the icon bar is visible when first inflated.
     */
    private boolean controlsVisible = true;
    private ItemCallback firstAction;
    private ItemCallback secondAction;
    private ItemCallback thirdAction;
    private ItemCallback fourthAction;
    /**
     * Holds the status bar colour from before show, so dismiss can put it back.
     */
    private int savedStatusBarColor;
    /**
     * Created enabled, but it only intercepts Back between show, which adds it, and dismiss, which
     * removes it.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            dismiss();
        }
    };

    public ImageViewerController(Activity activity, int systemUiFlags) {
        this.context = activity;
        this.systemUiFlags = systemUiFlags;
        window = activity.getWindow();
        insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        viewPager = new TouchTracker(activity);
        root = new SizeChangeLayout(activity);
        // Inflating against root without attaching gives the bar layout params generated by root,
        // which are then cast to FrameLayout params. The bottom margin equal to the navigation bar
        // height keeps the icons above that bar.
        binding = QuadIconBinding.inflate(activity.getLayoutInflater(), root, false);
        ((FrameLayout.LayoutParams) binding.getRoot().getLayoutParams())
                .setMargins(0, 0, 0, PageTools.getNavigationBarHeight(activity));
        // The pager is added first, so the icon bar draws on top of it.
        root.addView(viewPager);
        root.addView(binding.getRoot());
    }

    private void dismiss() {
        // The shown guard makes repeated dismiss calls do nothing, and it also keeps the back
        // callback from being removed twice.
        if (shown) {
            shown = false;
            backCallback.remove();
            // The status bar is restored only under the same night and mode conditions under which
            // show changed it.
            if (!NightMode.isNightActive()) {
                if (Settings.mode == 1) {
                    setLightStatusBars(true);
                    window.setStatusBarColor(savedStatusBarColor);
                }
            }
            // Hidden controls mean the bars were hidden by a tap, so they are shown again before
            // the overlay goes away.
            if (!controlsVisible) {
                setSystemUi(false);
            }
            if (decorParent != null) {
                decorParent.removeView(root);
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }

    // Bits 1 and 4 of the flags decide which system bars are toggled.
    private void setSystemUi(boolean hidden) {
        // A bar is toggled only when its bit is clear. With flags 1, only navigation is hidden and
        // shown. With flags 5, neither bar changes, and only FLAG_LAYOUT_NO_LIMITS is added or
        // cleared.
        boolean hideStatus = (systemUiFlags & 1) != 1;
        boolean hideNavigation = (systemUiFlags & 4) != 4;
        if (hidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (hideStatus) {
                insetsController.hide(WindowInsetsCompat.Type.statusBars());
            }
            if (hideStatus || hideNavigation) {
                if (hideNavigation) {
                    insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                }
                // Swipe-to-reveal makes hidden bars return briefly on an edge swipe.
                insetsController.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (hideStatus) {
                insetsController.show(WindowInsetsCompat.Type.statusBars());
            }
            if (hideNavigation) {
                insetsController.show(WindowInsetsCompat.Type.navigationBars());
            }
        }
    }

    private void setLightStatusBars(boolean isLight) {
        insetsController.setAppearanceLightStatusBars(isLight);
    }

    public DownloadRow getCurrentItem() {
        return getItem(viewPager.getCurrentItem());
    }

    public DownloadRow getItem(int position) {
        return adapter.getItem(position);
    }

    public View getToggleButton() {
        return toggleButton;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * After the row is removed from the shared list, the pager is notified so it rebuilds from the
     * shorter list.
     */
    public void removeItem(DownloadRow download) {
        adapter.removeItem(download);
        adapter.notifyDataSetChanged();
    }

    public void updateItem(DownloadRow download) {
        // The argument is not used, and every page is refreshed. Before setItems this does
        // nothing.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void setItems(RequestManager requestManager, ArrayList<DownloadRow> images) {
        adapter = new ImagePagerAdapter(context, requestManager, images);
        adapter.setOnItemClickListener(v -> {
            // The current state is passed before it is flipped, so visible controls lead to hidden
            // bars and hidden controls lead to restored bars.
            setSystemUi(controlsVisible);
            if (controlsVisible) {
                controlsVisible = false;
                binding.getRoot().setVisibility(View.INVISIBLE);
            } else {
                controlsVisible = true;
                binding.getRoot().setVisibility(View.VISIBLE);
            }
        });
        viewPager.setAdapter(adapter);
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public void setDismissListener(PopupLayout.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setFirstAction(ItemCallback firstAction, boolean toggled) {
        this.firstAction = firstAction;
        // The first action is bound to iconFour. Its icon is exposed through getToggleButton so
        // callers can change it later.
        toggleButton = binding.iconFour;
        if (toggled) {
            toggleButton.setImageResource(2131231255);
        } else {
            toggleButton.setImageResource(2131230894);
            toggleButton.setAlpha(0.8f);
        }
        toggleButton.setVisibility(View.VISIBLE);
        // Each icon gets this controller as its click listener only inside its setter, and the
        // setter stores the callback first, so onClick never sees a click from an icon whose
        // action is unset.
        toggleButton.setOnClickListener(ImageViewerController.this);
    }

    public void setFourthAction(ItemCallback fourthAction) {
        this.fourthAction = fourthAction;
        View btn4 = binding.iconOne;
        btn4.setAlpha(0.8f);
        btn4.setVisibility(View.VISIBLE);
        btn4.setOnClickListener(ImageViewerController.this);
    }

    public void setSecondAction(ItemCallback secondAction) {
        this.secondAction = secondAction;
        View btn3 = binding.iconThree;
        btn3.setVisibility(View.VISIBLE);
        btn3.setOnClickListener(ImageViewerController.this);
    }

    public void setThirdAction(ItemCallback thirdAction) {
        this.thirdAction = thirdAction;
        View btn2 = binding.iconTwo;
        btn2.setVisibility(View.VISIBLE);
        btn2.setOnClickListener(ImageViewerController.this);
    }

    @Override
    public void onClick(View v) {
        // Icons map to actions in reverse order: iconFour to the first, iconThree to the second,
        // iconTwo to the third and iconOne to the fourth. Each action receives the row of the page
        // showing now.
        if (v == binding.iconFour) {
            firstAction.onItemSelected(getCurrentItem());
        } else if (v == binding.iconThree) {
            secondAction.onItemSelected(getCurrentItem());
        } else if (v == binding.iconOne) {
            fourthAction.onItemSelected(getCurrentItem());
        } else if (v == binding.iconTwo) {
            thirdAction.onItemSelected(getCurrentItem());
        }
    }

    public void show() {
        shown = true;
        ((ComponentActivity) context).getOnBackPressedDispatcher().addCallback(backCallback);
        if (!NightMode.isNightActive()) {
            if (Settings.mode == 1) {
                setLightStatusBars(false);
                // The colour is saved before it is overwritten with black, so dismiss can restore
                // it.
                savedStatusBarColor = window.getStatusBarColor();
                window.setStatusBarColor(Color.BLACK);
            }
        }
        decorParent = (FrameLayout) window.getDecorView();
        decorParent.addView(root);
    }

    public interface ItemCallback {
        void onItemSelected(DownloadRow download);
    }
}
