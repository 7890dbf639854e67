/*
 * Loads a drawable resource, first through AppCompatResources and otherwise through
 * ResourcesCompat with the given theme or the resource context's own. A NoClassDefFoundError turns
 * the AppCompat path off for every later call through the shared flag. An IllegalStateException
 * falls back to ContextCompat only when the two contexts belong to different packages, and is
 * rethrown when they share one.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public final class DrawableLoader {
	/**
	 * Starts true and is only ever switched off; once false, every call goes straight to
	 * loadFromResources.
	 */
	private static volatile boolean vectorFallbackEnabled = true;

	public static Drawable loadDrawable(Context context, int resId, Resources.Theme theme) {
		return loadDrawableInternal(context, context, resId, theme);
	}

	public static Drawable loadDrawableWithContext(Context context, Context themedContext, int resId) {
		// Passes no theme, so the AppCompat path uses themedContext as it is, and the fallback
		// path takes themedContext's theme.
		return loadDrawableInternal(context, themedContext, resId, null);
	}

	private static Drawable loadDrawableInternal(Context baseContext, Context resourceContext, int resId, Resources.Theme theme) {
		try {
			if (vectorFallbackEnabled) {
				return loadVector(resourceContext, resId, theme);
			}
		} catch (NoClassDefFoundError ignored) {
			// No return here, so this call still completes through the ResourcesCompat path below.
			vectorFallbackEnabled = false;
		} catch (IllegalStateException ignored) {
			if (!baseContext.getPackageName().equals(resourceContext.getPackageName())) {
				return ContextCompat.getDrawable(resourceContext, resId);
			}
			throw ignored;
		} catch (Resources.NotFoundException ignored) {
			// Recoverable: fall back to ResourcesCompat loading below.
		}
		// A null theme is replaced with the resource context's theme only on this fallback path.
		Resources.Theme actualTheme = theme;
		if (actualTheme == null) {
			actualTheme = resourceContext.getTheme();
		}
		return loadFromResources(resourceContext, resId, actualTheme);
	}

	private static Drawable loadFromResources(Context context, int resId, Resources.Theme theme) {
		return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
	}

	private static Drawable loadVector(Context context, int resId, Resources.Theme theme) {
		android.content.Context themedContext = context;
		// A non-null theme is applied by wrapping the context, since AppCompatResources takes only
		// a context.
		if (theme != null) {
			themedContext = new androidx.appcompat.view.ContextThemeWrapper(context, theme);
		}
		return androidx.appcompat.content.res.AppCompatResources.getDrawable(themedContext, resId);
	}
}
