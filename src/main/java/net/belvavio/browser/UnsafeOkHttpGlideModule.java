/*
 * Overrides a only to forward its three arguments unchanged to the superclass, so the class adds
 * no behavior of its own.
 */
package net.belvavio.browser;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;

public class UnsafeOkHttpGlideModule extends y1.a_2 {
    @Override
    public void a(Context context, c_2 glide, j_2 registry) {
        super.a(context, glide, registry);
    }
}
