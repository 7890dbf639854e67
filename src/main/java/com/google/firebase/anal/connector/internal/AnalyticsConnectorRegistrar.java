/*
 * Registers a component for the class com.google.firebase.anal.a.a_2 with the Firebase component
 * framework. It declares three dependencies (c_2, Context and c.b.b.f.d_2) and uses a_2.a as the
 * factory. It returns that component together with the result of g_2.a for a name and version
 * pair.
 */
package com.google.firebase.anal.connector.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.RecentlyNonNull;

import c.b.b.c_2;
import c.b.b.j.g_2;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;

import java.util.Arrays;
import java.util.List;

@Keep
public class AnalyticsConnectorRegistrar
    implements ComponentRegistrar {

    public static final int INITIAL_VALUE = 0;
    @RecentlyNonNull
    @Override
    @Keep
    @SuppressLint("MissingPermission")
    public List<Component<?>> getComponents() {
        Component.Builder builder = Component.a(com.google.firebase.anal.a.a_2.class);
        builder.add(Dependency.e(c_2.class));
        builder.add(Dependency.e(Context.class));
        builder.add(Dependency.e(c.b.b.f.d_2.class));
        builder.factory(a_2.a);
        builder.d();
        // The list holds exactly two entries, and the component built above comes first.
        return Arrays.asList(builder.build(),
                g_2.a("fire-analytics", "18.0.2"));
    }
}
