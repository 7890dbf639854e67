/*
 * Shows a list of download rows as swipeable full-screen pages, one black frame per row holding an
 * image view chosen from the row's cached Referer header, size and MIME type. Pages are built in
 * instantiateItem and removed in destroyItem. Taps on any image view come back to the adapter's
 * onClick, which forwards them to the single listener set through setOnItemClickListener. The row
 * list is the caller's own list, so removeItem changes the caller's data, and the caller must then
 * notify the pager.
 */
package app.ui2;

import app.download.list.DownloadRow;

import app.shared.LocaleUtils;

import uk.co.senab.photoview.PhotoView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

class ImagePagerAdapter extends net.belvavio.browser.widget.PagerAdapter implements View.OnClickListener {
    private final Context context;
    private final RequestManager requestManager;
    private final ArrayList<DownloadRow> images;
    private View.OnClickListener pageClickListener;

    ImagePagerAdapter(Context context, RequestManager requestManager, ArrayList<DownloadRow> images) {
        this.context = context;
        this.requestManager = requestManager;
        this.images = images;
    }

    /**
     * -1 is MATCH_PARENT, so each child fills its frame, and centre gravity keeps a smaller image
     * in the middle.
     */
    private FrameLayout.LayoutParams defaultLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * The adapter becomes the click listener so taps reach pageClickListener, and the view is
     * attached to the frame before it is returned.
     */
    private PhotoView createImageView(FrameLayout parent) {
        PhotoView imageView = new PhotoView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMaximumScale(4);
        imageView.setOnClickListener(this);
        // In right-to-left locales the view is turned 180 degrees about the Y axis, which mirrors
        // the image horizontally.
        if (LocaleUtils.isRtl()) {
            imageView.setRotationY(180);
        }
        parent.addView(imageView, defaultLayoutParams());
        return imageView;
    }

    /**
     * EXIF orientation is honoured here, and zoom is capped at 4x, the same cap the PhotoView path
     * uses.
     */
    private SubsamplingScaleImageView createZoomImageView(FrameLayout parent) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
        imageView.setMaxScale(4);
        imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        imageView.setOnClickListener(this);
        if (LocaleUtils.isRtl()) {
            imageView.setRotationY(180);
        }
        parent.addView(imageView, defaultLayoutParams());
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The same value is returned for every page object, whatever its position.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setFitsSystemWindows(false);
        frameLayout.setBackgroundResource(android.R.color.black);
        DownloadRow download = images.get(position);
        // A row that has a path but no downloaded bytes gets an empty black frame and no image
        // view.
        if (download.getPath() != null && download.getDownloadedBytes() == 0) {
            container.addView(frameLayout, defaultLayoutParams());
            return frameLayout;
        }
        String mime = download.getMimeType();
        // When a Referer was cached for this URL, Glide sends it with the request, skips the
        // memory cache and keeps its default disk caching.
        String referer = net.belvavio.browser.it.etc.RequestHeaderCache.getHeaders(download.getUrl()).get("Referer");
        if (referer != null) {
            PhotoView imageView = createImageView(frameLayout);
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Referer", referer)
                    .build();
            requestManager.load(new GlideUrl(download.getUrl(), headers))
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(imageView);
        } else if (download.getSize() < 40960L || mime.endsWith("gif") || mime.startsWith("video")) {
            PhotoView imageView = createImageView(frameLayout);
            requestManager.load(download.getUrl())
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(imageView);
        } else if (mime.startsWith("image/")) {
            SubsamplingScaleImageView imageView = createZoomImageView(frameLayout);
            imageView.setImage(ImageSource.uri(download.getUrl()));
        }
        container.addView(frameLayout);
        return frameLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public DownloadRow getItem(int index) {
        return images.get(index);
    }

    public void removeItem(DownloadRow download) {
        images.remove(download);
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped until a listener is set.
        if (pageClickListener != null) {
            pageClickListener.onClick(v);
        }
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        pageClickListener = clickListener;
    }
}
