/*
 * Keeps page views in the order they were added. instantiateItem attaches a page to the container
 * and destroyItem detaches it. Each page view is also its own item key, so isViewFromObject is an
 * identity check.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.belvavio.browser.widget.PagerAdapter;

/**
 * Pager adapter over a fixed list of already built page views (the menu panel's pages).
 */
public class PageAdapter extends PagerAdapter {
    private final ArrayList<View> pages = new ArrayList<>();

    public void addPage(View page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // A view can have only one parent, so a page that is still attached is not added a second
        // time.
        if (page.getParent() == null) container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
