/*
 * Narrows Glide's RequestBuilder so that every chained call returns ImageRequestBuilder rather
 * than the base type, and callers keep this type through a whole call chain. Each override only
 * delegates to the superclass and casts its result. The casts hold because Glide's builder methods
 * return the same builder or a copy made through clone, which keeps the runtime class. If a
 * superclass method returned a plain RequestBuilder, the cast would throw ClassCastException.
 * Instances come from ImageRequestManager.as in this package, because the constructor is
 * package-private.
 */
package app.browser.compat;

import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.load.DecodeFormat;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * The manager, resource class and context go straight to Glide. The resource class sets the
     * transcode type, for example Bitmap for asBitmap.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> resourceClass,
                        Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    /**
     * Sets the animation used when the loaded resource is shown. The transition options must
     * accept TranscodeType or a supertype of it.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * Copies the builder through Glide's clone, so a shared base request can be branched without
     * changing the original.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (ImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> format(DecodeFormat decodeFormat) {
        return (ImageRequestBuilder<TranscodeType>) super.format(decodeFormat);
    }

    /**
     * Gives a second request that runs only if this one fails. It must produce the same
     * TranscodeType.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> requestBuilder) {
        return (ImageRequestBuilder<TranscodeType>) super.error(requestBuilder);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> transitionOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.listener(transitionOptions);
    }

    /**
     * The four load overloads pick the model: a Uri, a File, a String path or URL, or any Object
     * that Glide has a model loader for. Each returns the cast builder for more chaining.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        return (ImageRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(File file) {
        return (ImageRequestBuilder<TranscodeType>) super.load(file);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String string) {
        return (ImageRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> dontAnimate() {
        return (ImageRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> dontTransform() {
        return (ImageRequestBuilder<TranscodeType>) super.dontTransform();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> centerCrop() {
        return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> fitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.fitCenter();
    }

    /**
     * Fixes the target size in pixels, for example 200 by 100, in place of the size of the target
     * view.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> override(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> priority(Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * Stores a typed option keyed by its Option object. Setting the same key again replaces the
     * earlier value.
     */
    @Override
    public <Y> ImageRequestBuilder<TranscodeType> set(Option<Y> key, Y value) {
        return (ImageRequestBuilder<TranscodeType>) super.set(key, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Glide scales the target size by this factor and rejects values outside 0 to 1. For example,
     * 0.5 on a 400 by 300 target loads at 200 by 150.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> sizeMultiplier(float requestedSizeMultiplier) {
        return (ImageRequestBuilder<TranscodeType>) super.sizeMultiplier(requestedSizeMultiplier);
    }

    /**
     * Passing true makes the request skip the in-memory cache. The disk cache still follows
     * diskCacheStrategy.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (ImageRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    /**
     * When the flag is true and the resource is in no cache, the load fails instead of fetching
     * from the source.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (ImageRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }
}
