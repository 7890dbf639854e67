/*
 * Shows saved background images from the app's files "bg" directory as pager pages, one per
 * TabSnapshot, whose title is the file name. instantiateItem inflates a page and loads a 270-pixel
 * center-cropped thumbnail at most once per item on RequestHeaderCache's shared executor. It then
 * posts notifyDataSetChanged to the main handler so the page is rebuilt with the bitmap. The
 * delete button deletes the file first and animates the page out only if that succeeds. When the
 * animation ends the item is removed, and bgChanged is set if BlankPageView was using that file;
 * callers read and clear it through isBgChanged and setBgChanged.
 */
package net.belvavio.browser.it.etc;

import com.bumptech.glide.request.RequestOptions;

import app.tabs.ui.TabSnapshot;

import app.settings.BrowserDataCleaner;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.widget.PagerAdapter;

import databinding.PageBackgroundBinding;

class BackgroundPagerAdapter extends PagerAdapter {
    private final ArrayList<TabSnapshot> items;
    private final Activity activity;
    /**
     * Set when the background BlankPageView is using gets deleted; this class never clears it,
     * only setBgChanged does.
     */
    private boolean bgChanged;
    private final String bgDir;

    BackgroundPagerAdapter(Activity act){
        activity = act;
        items = new ArrayList<>();
        bgDir = act.getFilesDir() + "/bg";
    }

    private void animateRemove(View view, final int position){
        // The item is taken now, not when the animation ends, so the entry removed is the one
        // shown when delete was tapped even if the list changes during the 500 ms animation.
        final TabSnapshot value = items.get(position);
        Animation anim = AnimationUtils.loadAnimation(activity, net.belvavio.browser.R.anim.remove_item);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is by object rather than by index for the same reason.
                items.remove(value);
                notifyDataSetChanged();
                if(BlankPageView.getInstance().getBgFilename().equals(value.getTitle()))
                    bgChanged = true;
                // Once the last image is gone, the whole bg directory is deleted recursively.
                if(getCount() ==0)
                    BrowserDataCleaner.deleteRecursively(new File(bgDir));
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        view.startAnimation(anim);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PageBackgroundBinding binding = PageBackgroundBinding.inflate(activity.getLayoutInflater(), container, false);
        binding.checkMark.setVisibility(View.GONE);
        final TabSnapshot item = getItem(position);

        // The requested flag keeps a thumbnail from being loaded twice: the first bind starts the
        // load, and the rebind after notifyDataSetChanged finds the flag set and shows the stored
        // bitmap. A bind before the load finishes shows whatever getThumbnail returns at that
        // moment.
        if(item.isThumbnailRequested())
            binding.preview.setImageBitmap(item.getThumbnail());
        else {
            item.setThumbnailRequested(true);
            RequestHeaderCache.executor.execute(() -> {
                File f = new File(bgDir, item.getTitle());
                try {
                    // Glide's submit().get() blocks until the bitmap is ready, which is why this
                    // runs on the executor. Memory and disk caching are both off, so every load
                    // reads the file.
                    item.setThumbnail(Glide.with(activity).asBitmap().load(f).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(270).centerCrop()).submit().get());
                    // The view update has to happen on the main thread, so it is posted through
                    // MainActivity.mainHandler.
                    MainActivity.mainHandler.post(this::notifyDataSetChanged);
                } catch (ExecutionException | InterruptedException e) {
                    // On failure the requested flag stays true, so the item is not retried and
                    // keeps its current thumbnail.
                    e.printStackTrace();
                }
            });
        }
        TextView title = binding.title;
        if(MainActivity.customTypeface != null)
            title.setTypeface(MainActivity.customTypeface);
        // Selected items get a themed frame and a bold title, others no frame and normal weight;
        // the typeface is set again in each branch together with the style.
        if (item.isSelected()) {
            binding.frame.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(2130968729));
            title.setTextColor(MainActivity.sessionStore.getThemeData(2130969522));
            title.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
        } else {
            binding.frame.setBackground(null);
            title.setTextColor(MainActivity.sessionStore.getThemeData(2130969071));
            title.setTypeface(MainActivity.customTypeface, Typeface.NORMAL);
        }
        title.setText(item.getTitle());

        binding.deleteButton.setOnClickListener(v -> {
            // position is the one captured when this page was built; getItem returns null if it is
            // now out of range, and then nothing happens.
            TabSnapshot tab = getItem(position);
            if(tab != null) {
                File f = new File(bgDir, tab.getTitle());
                if(f.delete()) {
                    // The view two parents above the button is animated, which is the page layout
                    // that contains it.
                    animateRemove((View) v.getParent().getParent(), position);
                }
            }
        });

        container.addView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Appends without clearing; call clearItems first to replace the list, and call
     * notifyDataSetChanged afterwards, because neither method does it.
     */
    public void addItems(ArrayList<TabSnapshot> items){
        this.items.addAll(items);
    }

    public void clearItems(){
        items.clear();
    }

    public TabSnapshot getItem(int position){
        TabSnapshot r = null;
        try{
            // Any exception from the lookup, such as an index out of range, gives null instead.
            r = items.get(position);
        }catch (Exception ignored){}
        return r;
    }

    public boolean isBgChanged(){
        return bgChanged;
    }

    public void removeItem(int position){
        items.remove(position);
    }

    public void setBgChanged(boolean changed){
        bgChanged = changed;
    }
}
