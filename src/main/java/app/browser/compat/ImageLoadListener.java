package app.browser.compat;

import A1.g_2;

import B1.h_2;

import android.graphics.Bitmap;
import android.view.View;

import k1.q_2;

/** Glide listener that shows the crop view once the bitmap has loaded. */
class ImageLoadListener implements g_2<Bitmap> {
    final ImagePage owner;

    ImageLoadListener(ImagePage owner) {
        this.owner = owner;
    }

    @Override
    public boolean b(q_2 e, Object model, h_2<Bitmap> target, boolean isFirstResource) {
        // A failed load changes nothing on the page.
        return false;
    }

    @Override
    public boolean f(Bitmap resource,
                     Object model,
                     h_2<Bitmap> target,
                     i1.a_2 dataSource,
                     boolean isFirstResource) {
        owner.fallbackView.setVisibility(View.VISIBLE);
        // The crop view is shown at once. Handing it the image is posted, so it runs after this
        // callback returns.
        owner.binding.playIcon.post(() -> owner.fallbackView.setImageView(owner.binding.playIcon));
        return false;
    }
}
