package app.drawable;

import android.graphics.drawable.Drawable;

import i1.h_2;
import i1.j_2;

import k1.v_2;

public class DrawableDecoder implements j_2<Drawable, Drawable> {

	@Override
	public boolean a(Drawable source, h_2 options) {
		// Every source drawable is accepted, whatever the options.
		return true;
	}

	@Override
	public v_2<Drawable> b(Drawable source, int width, int height, h_2 options) {
		// Width and height are ignored, so the drawable is wrapped at its own size.
		return SimpleDrawableResource.create(source);
	}
}
