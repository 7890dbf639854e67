/*
 * Narrows Glide's RequestOptions so that chained calls return ImageRequestOptions. Each override
 * only delegates and casts, and the casts rely on Glide returning this instance or a clone of it.
 * ImageRequestManager wraps any other options type in this class, so options that reach it keep
 * this type. The class is final, so no subclass can break the casts.
 */
package app.browser.compat;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.BaseRequestOptions;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.load.DecodeFormat;

public final class ImageRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public <Y> ImageRequestOptions set(Option<Y> key, Y value) {
        return (ImageRequestOptions) super.set(key, value);
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageRequestOptions sizeMultiplier(float requestedSizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(requestedSizeMultiplier);
    }

    /**
     * Despite the parameter name, passing true means the memory cache is skipped.
     */
    @Override
    public ImageRequestOptions skipMemoryCache(boolean isCacheable) {
        return (ImageRequestOptions) super.skipMemoryCache(isCacheable);
    }

    @Override
    public ImageRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    public ImageRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (ImageRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    /**
     * Settings that the other options set explicitly overwrite the matching ones here. Settings
     * that they leave unset are kept.
     */
    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> other) {
        return (ImageRequestOptions) super.apply(other);
    }

    /**
     * After lock, Glide throws IllegalStateException on any further change, unless autoClone was
     * called, in which case a change is made on a copy.
     */
    @Override
    public ImageRequestOptions lock() {
        return (ImageRequestOptions) super.lock();
    }

    /**
     * Makes each later change act on a clone, so a locked shared instance can still be used as a
     * starting point.
     */
    @Override
    public ImageRequestOptions autoClone() {
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions decode(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    public ImageRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions format(DecodeFormat decodeFormat) {
        return (ImageRequestOptions) super.format(decodeFormat);
    }

    @Override
    public ImageRequestOptions dontAnimate() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    public ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    public ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    public ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    /**
     * A single size means a square target: override(100) gives 100 by 100 pixels.
     */
    @Override
    public ImageRequestOptions override(int size) {
        return (ImageRequestOptions) super.override(size);
    }

    @Override
    public ImageRequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    public ImageRequestOptions priority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }
}
