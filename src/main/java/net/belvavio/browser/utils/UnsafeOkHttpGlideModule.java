/*
 * Makes Glide fetch GlideUrl image requests as InputStreams through an OkHttp client. Glide calls
 * registerComponents during setup, and no builder options are changed.
 */
package net.belvavio.browser.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

import java.io.InputStream;

public class UnsafeOkHttpGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // Nothing is set on the builder, so the client keeps OkHttp's default settings.
        OkHttpClient.Builder b = new OkHttpClient().newBuilder();
        // replace, unlike append, removes Glide's existing loaders for this model and data pair,
        // so GlideUrl loads go through OkHttp.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(b.build()));
    }

    /**
     * Left empty, so Glide keeps its default builder settings.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }
}
