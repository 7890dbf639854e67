/*
 * Glide callback for the cropping page: once the bitmap arrives it reveals the owner's crop view
 * and hands it the loaded image view. Load failures are left entirely to Glide.
 */
package app.browser.compat;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;

/** Glide listener that shows the crop view once the bitmap has loaded. */
class ImageLoadListener implements RequestListener<Bitmap> {
    final ImagePage owner;

    ImageLoadListener(ImagePage owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource,
                     Object model,
                     Target<Bitmap> target,
                     DataSource dataSource,
                     boolean isFirstResource) {
        owner.fallbackView.setVisibility(View.VISIBLE);
        // Posted so that it runs after Glide, which proceeds because false is returned, has put
        // the bitmap into the image view.
        owner.binding.playIcon.post(() -> owner.fallbackView.setImageView(owner.binding.playIcon));
        return false;
    }
}
