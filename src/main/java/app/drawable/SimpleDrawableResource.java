/*
 * Drawable resource whose size estimate comes from the drawable's intrinsic dimensions and whose
 * recycle does nothing.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {
	private SimpleDrawableResource(Drawable drawable) {
		super(drawable);
	}

	static Resource<Drawable> create(Drawable drawable) {
		if (drawable != null) {
			return new SimpleDrawableResource(drawable);
		}
		return null;
	}

	@Override
	public Class<Drawable> getResourceClass() {
		return (Class<Drawable>) drawable.getClass();
	}

	@Override
	public int getSize() {
		int width = drawable.getIntrinsicWidth();
		int heigth = drawable.getIntrinsicHeight();
		// Counts four bytes per pixel: 24 by 24 gives 2304. A drawable with no intrinsic size
		// reports -1, so -1 by 10 gives -40 and is raised to 1.
		return Math.max(1, (width * heigth) * 4);
	}

	@Override
	public void recycle() {
	}
}
