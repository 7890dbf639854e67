package app.browser.compat;

import request.OptionsBase;

import request.TransitionOptions;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

import load.DiskStrategy;
import load.OptionKey;
import load.Transformation;

import cache.DownloadConfig;

import resource.FileSizeFormatter;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
        implements Cloneable {

    ImageRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> resourceClass,
                        Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> i0(TransitionOptions<TranscodeType> transitionOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.i0(transitionOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(OptionsBase<?> requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setResourceClass(Class<?> resourceClass) {
        return (ImageRequestBuilder<TranscodeType>) super.setResourceClass(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> downsample(DownloadConfig downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setDecodeFormat(FileSizeFormatter decodeFormat) {
        return (ImageRequestBuilder<TranscodeType>) super.setDecodeFormat(decodeFormat);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> o0(RequestBuilder<TranscodeType> requestBuilder) {
        return (ImageRequestBuilder<TranscodeType>) super.o0(requestBuilder);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> w0(TransitionOptions<TranscodeType> transitionOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.w0(transitionOptions);
    }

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

    @Override
    public ImageRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>) super.overrideSize(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setPriority(Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.setPriority(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> setOption(OptionKey<Y> key, Y value) {
        return (ImageRequestBuilder<TranscodeType>) super.setOption(key, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskStrategy diskCacheStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setSizeMultiplier(float requestedSizeMultiplier) {
        return (ImageRequestBuilder<TranscodeType>) super.setSizeMultiplier(requestedSizeMultiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setTransformation(Transformation<Bitmap> transformation) {
        return (ImageRequestBuilder<TranscodeType>) super.setTransformation(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (ImageRequestBuilder<TranscodeType>) super.setOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }
}
