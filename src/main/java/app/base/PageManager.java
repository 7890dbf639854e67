/*
 * Keeps the pages of one screen host in three structures: a newest-first list, a map from position
 * id to page, and an order list of ids that defines next and previous navigation, with selectedId
 * marking the current page. Registration and view building happen at once. Show, hide, ready and
 * removal steps are usually queued as PendingAction objects and take effect only when runActions
 * executes them; clearActions discards them instead. Pages enter the order list only through
 * pushPage or addToOrder and leave it only through removeFromOrder, so the list and the order can
 * differ.
 */
package app.base;

import app.ui.ScreenHost;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.WebTabFragment;

public final class PageManager {

    public interface PendingAction {
        void run();
    }

    /**
     * Weak so the manager does not keep the activity alive. Each get() call here assumes the
     * activity is still reachable.
     */
    private final WeakReference<Activity> activityRef;
    private final Map<Integer, BasePage> pagesById;
    private final List<BasePage> pages;
    private final List<Integer> order;
    private final List<PendingAction> actions;

    private LayoutInflater inflater;
    private final ScreenHost host;

    /**
     * -1 means no explicit selection. getCurrentId then falls back to the last id in order.
     */
    private int selectedId = -1;
    /**
     * Holds the last page passed to removePage since the queue was last run or cleared. Only that
     * page gets onResume when its removal runs.
     */
    private BasePage pendingRemoval = null;

    public PageManager(ScreenHost host) {
        this.host = host;
        this.activityRef = new WeakReference<>(host.getActivity());
        this.inflater = activityRef.get().getLayoutInflater();
        this.pagesById = new HashMap<>();
        this.pages = new ArrayList<>();
        this.actions = new ArrayList<>();
        this.order = new ArrayList<>();
    }

    private boolean isPositioned(BasePage page) {
        // BasePage's position defaults to 0, so a page counts as positioned unless its position
        // was set negative.
        return page.getPosition() > -1;
    }

    public int orderAt(int index) {
        return order.get(index);
    }

    public List<Integer> getOrder() {
        return order;
    }

    public BaseTab getTypedPage(int position) {
        return (BaseTab) getPage(position);
    }

    public BasePage getFirstPage() {
        if (!pages.isEmpty()) {
            return pages.get(0);
        }
        return null;
    }

    /**
     * The queued step sets the view to GONE through setHidden(true) and then calls onShow.
     */
    public void queueShow(BasePage page) {
        actions.add(() -> {
            page.setHidden(true);
            page.onShow();
        });
    }

    /**
     * Wraps past the end. With order [3, 7, 9] and 9 selected, index 3 exceeds 2, so this returns
     * orderAt(0) = 3. An empty order makes orderAt(0) throw.
     */
    public int getNextId() {
        int index = getCurrentIndex() + 1;
        return orderAt(index > order.size() - 1 ? 0 : index);
    }

    /**
     * Walks newest-first and calls onShow on visible pages, stopping after the first positioned
     * one. It does nothing while the activity is finishing.
     */
    public void pauseVisible() {
        if (activityRef.get().isFinishing()) return;
        for (BasePage page : pages) {
            if (!page.isVisible()) continue;
            page.onShow();
            if (isPositioned(page)) break;
        }
    }

    /**
     * Does the same walk as pauseVisible but sends onVisibilityChanged(true), and it runs even
     * while the activity is finishing.
     */
    public void notifyVisibleLeave() {
        for (BasePage page : pages) {
            if (!page.isVisible()) continue;
            page.onVisibilityChanged(true);
            if (isPositioned(page)) break;
        }
    }

    public void resumeFirst() {
        if (!pages.isEmpty()) {
            pages.get(0).onPause();
        }
    }

    public void applyToAll(boolean isActivated) {
        for (BasePage page : pages) {
            page.onFocusChanged(isActivated);
        }
    }

    /**
     * Keys the page by its existing position. addToOrder places it right after the selection and
     * selects it, and the queued step shows its view if it has one.
     */
    public void pushPage(BasePage page) {
        pages.add(0, page);
        pagesById.put(page.getPosition(), page);
        addToOrder(page.getPosition(), false);
        actions.add(() -> {
            page.setVisible(true);
            View v = page.getView();
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                page.setHidden(false);
            }
            page.onVisibilityChanged(false);
        });
    }

    /**
     * Unlike pushPage, this leaves the order list alone, so next and previous navigation skip the
     * page until addToOrder is called.
     */
    public void pushPageAt(BasePage page, int position) {
        page.setPosition(position);
        pages.add(0, page);
        pagesById.put(position, page);
        actions.add(() -> {
            page.setVisible(true);
            View v = page.getView();
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                page.setHidden(false);
            }
            page.onVisibilityChanged(false);
        });
    }

    /**
     * Example: removePage(A), removePage(B), then runActions removes both views, but only B gets
     * onResume, because pendingRemoval is B when both steps run. The order list is untouched, so
     * callers use removeFromOrder for that.
     */
    public void removePage(BasePage page) {
        pendingRemoval = page;
        actions.add(() -> {
            page.removeView();
            if (pendingRemoval == page) page.onResume();
            pages.remove(page);
            pagesById.remove(page.getPosition());
        });
    }

    /**
     * Selects the previous entry. Example: [3, 7, 9] minus 7 gives [3, 9] with 3 selected.
     * Removing the first entry leaves selectedId at -1, so getCurrentId falls back to the last id.
     * An absent id changes nothing.
     */
    public void removeFromOrder(int position) {
        int orderIdx = order.indexOf(position);
        if (orderIdx > -1) {
            order.remove(orderIdx);
            selectedId = -1;
        }
        if (orderIdx > 0) selectedId = order.get(orderIdx - 1);
    }

    public void setCurrentId(int selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * The queued step makes the view VISIBLE through setHidden(false) and then calls
     * onVisibilityChanged(false).
     */
    public void queueHide(BasePage page) {
        actions.add(() -> {
            page.setHidden(false);
            page.onVisibilityChanged(false);
        });
    }

    public int getOrderCount() {
        return order.size();
    }

    /**
     * Builds and attaches a page without adding its view to parent or registering it.
     * insertVisiblePage can add the stored view later. onInit follows attach, so the context is
     * available there.
     */
    public void inflatePage(ViewGroup parent, BasePage page) {
        View view = page.onCreateView(this.inflater, parent);
        page.setVisible(false);
        page.setContainer(parent);
        page.setView(view);
        page.attach(host);
        page.onInit();
        page.onViewCreated(view);
    }

    /**
     * Adds the page to the list and map but not to the order list; the caller picks the position.
     */
    public void registerPage(BasePage page, int position) {
        pages.add(0, page);
        pagesById.put(position, page);
        page.setPosition(position);
        page.attach(host);
        page.onInit();
    }

    /**
     * Everything except onReady and the visibility callback happens now; those two wait for
     * runActions. onCreateView must return a view, because that view is added to parent.
     */
    public void attachPageView(ViewGroup parent, BasePage page, int position) {
        registerPage(page, position);
        View view = page.onCreateView(this.inflater, parent);
        page.setContainer(parent);
        page.setView(view);
        parent.addView(view);
        page.onViewCreated(view);
        actions.add(() -> {
            page.onReady();
            page.onVisibilityChanged(false);
        });
    }

    /**
     * A true flag appends at the end; otherwise the id goes right after the selected one. Example:
     * [3, 7, 9] with 7 selected plus 5 gives [3, 7, 5, 9] with 5 selected. If the selection is not
     * found, indexOf gives -1 and the id goes first.
     */
    public void addToOrder(int position, boolean moveToFront) {
        if (moveToFront || order.isEmpty()) {
            order.add(position);
        } else {
            int selectedIdx = order.indexOf(selectedId);
            order.add(selectedIdx + 1, position);
        }
        selectedId = position;
    }

    /**
     * No step is queued, so the view stays GONE until something calls setHidden(false).
     */
    public void addHiddenPage(ViewGroup parent, BasePage page, int position) {
        registerPage(page, position);
        View view = page.onCreateView(this.inflater, parent);
        view.setVisibility(View.GONE);
        page.setVisible(false);
        page.setContainer(parent);
        page.setView(view);
        parent.addView(view);
        page.onViewCreated(view);
    }

    /**
     * Needs the container and view from an earlier inflatePage. The order list is not touched.
     */
    public void insertVisiblePage(BasePage page, int position) {
        page.setPosition(position);
        page.setVisible(true);
        page.getContainer().addView(page.getView());
        pages.add(0, page);
        pagesById.put(position, page);
        actions.add(() -> {
            page.onReady();
            page.onVisibilityChanged(false);
        });
    }

    /**
     * Wraps before the start. With order [3, 7, 9] and 3 selected, index -1 becomes 2, so this
     * returns 9.
     */
    public int getPrevId() {
        int index = getCurrentIndex() - 1;
        return orderAt(index < 0 ? order.size() - 1 : index);
    }

    public void clearActions() {
        actions.clear();
        pendingRemoval = null;
    }

    /**
     * Iterates over a copy so that actions may queue more actions, but those extra actions are
     * dropped by the clear that follows.
     */
    public void runActions() {
        for (PendingAction action : new ArrayList<>(actions)) {
            action.run();
        }
        actions.clear();
        pendingRemoval = null;
    }

    public BasePage getPage(int id) {
        return pagesById.get(id);
    }

    public void destroyAll() {
        // Calls onStart on every mapped page before clearing; a null value makes requireNonNull
        // throw. Afterwards inflater is null, so pages created later receive null as their
        // inflater.
        for (int key : pagesById.keySet()) Objects.requireNonNull(pagesById.get(key)).onStart();
        pagesById.clear();
        pages.clear();
        order.clear();
        inflater = null;
    }

    /**
     * oldPage must be in pages, or indexOf's -1 makes set throw. The old view is not removed here,
     * and onReady and onVisibilityChanged run at once instead of being queued.
     */
    public void replacePage(int containerId, BasePage oldPage, BasePage newPage) {
        pages.set(pages.indexOf(oldPage), newPage);
        pagesById.put(oldPage.getPosition(), newPage);
        newPage.setPosition(oldPage.getPosition());
        newPage.attach(host);
        newPage.onInit();

        ViewGroup container = (ViewGroup) activityRef.get().findViewById(containerId);
        View view = newPage.onCreateView(this.inflater, container);
        newPage.setContainer(container);
        newPage.setView(view);
        container.addView(view);
        newPage.onViewCreated(view);
        newPage.onReady();
        newPage.onVisibilityChanged(false);
    }

    /**
     * The old view is removed even if oldPage is absent and the method returns early. The new page
     * is attached and initialized but gets no view or container here.
     */
    public void swapPage(BasePage oldPage, BasePage newPage) {
        View view = oldPage.getView();
        if (view != null) oldPage.getContainer().removeView(view);

        int pageIdx = pages.indexOf(oldPage);
        if (pageIdx < 0) return;

        pages.set(pageIdx, newPage);
        pagesById.put(oldPage.getPosition(), newPage);
        newPage.setPosition(oldPage.getPosition());
        newPage.attach(host);
        newPage.onInit();
    }

    public BasePage getCurrentPage() {
        return getPage(getCurrentId());
    }

    public int getCurrentId() {
        // Returns -1 only when nothing is selected and the order list is empty.
        return (selectedId == -1 && !order.isEmpty()) ? order.get(order.size() - 1) : selectedId;
    }

    /**
     * If the current page is a BaseTab but not a WebTabFragment, pending actions are discarded,
     * queueHide's step runs at once to make the page visible, and the lookup repeats. The second
     * cast throws ClassCastException unless the current page is then a WebTabFragment.
     */
    public WebTabFragment getCurrentBrowserPage() {
        BaseTab page = getCurrentPageLayer();
        if (page instanceof WebTabFragment) {
            return (WebTabFragment) page;
        }
        if (page != null) {
            clearActions();
            queueHide(getCurrentPage());
            runActions();
            return (WebTabFragment) getCurrentPageLayer();
        }
        return null;
    }

    public BaseTab getCurrentPageLayer() {
        return (BaseTab) getPage(getCurrentId());
    }

    public int getCurrentIndex() {
        // Also returns -1 when selectedId is set but absent from order.
        return selectedId == -1 ? order.size() - 1 : order.indexOf(selectedId);
    }

    /**
     * In private mode the index counts from the end. With an order of size 4 and the selection at
     * index 1, the result is |1 - 4| - 1 = 2. No selection gives 0.
     */
    public int getOffsetIndex(boolean isPrivate) {
        if (isPrivate) {
            if (selectedId == -1) return 0;
            return Math.abs(order.indexOf(selectedId) - order.size()) - 1;
        }
        return getCurrentIndex();
    }

    /**
     * Returns the live list, as getOrder does. Changes made through it bypass the id map.
     */
    public List<BasePage> getPages() {
        return pages;
    }
}
