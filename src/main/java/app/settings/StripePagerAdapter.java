/*
 * Pager adapter for a long strip of blank pages that alternate between two background colors.
 * instantiateItem creates a plain View for a position and adds it to the container, and
 * destroyItem removes it again. Views are matched to pages by identity.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.PagerAdapter;

public class StripePagerAdapter extends PagerAdapter {

    private final ArrayList<Integer> backgroundColors;
    private final Context context;

    public StripePagerAdapter(Context context) {
        this.context = context;
        this.backgroundColors = new ArrayList<>();

        backgroundColors.add(R.color.background);
        backgroundColors.add(R.color.backgroundToolbarColor);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A fixed page count of 32767, covering positions 0 to 32766.
        return 32767;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        // pages alternate between the two background colors
        view.setBackgroundResource(backgroundColors.get((position % 2)));
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
