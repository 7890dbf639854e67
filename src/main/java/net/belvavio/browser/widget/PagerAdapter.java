/*
 * Base for adapters that supply pages: subclasses give the page count, create and destroy page
 * objects, and match them to views. notifyDataSetChanged first tells the single pager observer set
 * through setViewPagerObserver, then every observer registered through the public methods.
 */
package net.belvavio.browser.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    private final DataSetObservable observable = new DataSetObservable();
    private DataSetObserver observer;

    public float getPageWidth(int position) {
        // By default each page takes one full page width.
        return 1.f;
    }

    public abstract int getCount();

    public Object instantiateItem(final ViewGroup container, final int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(final ViewGroup container, final int position, final Object object) {}

    public abstract boolean isViewFromObject(View view, Object object);

    public void notifyDataSetChanged() {
        // The single observer is read and written under the adapter's own lock.
        synchronized (this) {
            if (observer != null) observer.onChanged();
        }
        observable.notifyChanged();
    }

    public int getItemPosition(Object object) {
        return -1;
    }

    public void registerDataSetObserver(final DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(final DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    void setViewPagerObserver(final DataSetObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }

}
