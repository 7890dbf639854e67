package app.browser.compat;

import request.ImageScaler;

import request.OptionsBase;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import load.DiskStrategy;
import load.OptionKey;
import load.Transformation;

import cache.DownloadConfig;

import resource.FileSizeFormatter;

public final class ImageRequestOptions extends ImageScaler implements Cloneable {

    @Override
    public <Y> ImageRequestOptions setOption(OptionKey<Y> key, Y value) {
        return (ImageRequestOptions) super.setOption(key, value);
    }

    @Override
    public ImageRequestOptions setDiskCacheStrategy(DiskStrategy diskCacheStrategy) {
        return (ImageRequestOptions) super.setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageRequestOptions setSizeMultiplier(float requestedSizeMultiplier) {
        return (ImageRequestOptions) super.setSizeMultiplier(requestedSizeMultiplier);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean isCacheable) {
        return (ImageRequestOptions) super.skipMemoryCache(isCacheable);
    }

    @Override
    public ImageRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.setTransformation(transformation);
    }

    @Override
    public ImageRequestOptions setOnlyRetrieveFromCache(boolean flag) {
        return (ImageRequestOptions) super.setOnlyRetrieveFromCache(flag);
    }

    @Override
    public ImageRequestOptions apply(OptionsBase<?> other) {
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    public ImageRequestOptions lock() {
        return (ImageRequestOptions) super.lock();
    }

    @Override
    public ImageRequestOptions autoClone() {
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions setResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.setResourceClass(resourceClass);
    }

    @Override
    public ImageRequestOptions downsample(DownloadConfig downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions setDecodeFormat(FileSizeFormatter decodeFormat) {
        return (ImageRequestOptions) super.setDecodeFormat(decodeFormat);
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

    @Override
    public ImageRequestOptions override(int size) {
        return (ImageRequestOptions) super.override(size);
    }

    @Override
    public ImageRequestOptions overrideSize(int width, int height) {
        return (ImageRequestOptions) super.overrideSize(width, height);
    }

    @Override
    public ImageRequestOptions setPriority(Priority priority) {
        return (ImageRequestOptions) super.setPriority(priority);
    }
}
