package app.drawable;

import E1.j_2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import k1.r_2;
import k1.v_2;

public abstract class DrawableResource<T extends Drawable> implements v_2<T>, r_2 {
  protected final T drawable;

  public DrawableResource(T drawable) {
    this.drawable = j_2.d(drawable);
  }

  @Override
  public void a() {
    if (drawable instanceof BitmapDrawable) {
      ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
    } else if (drawable instanceof v1.c_2) {
      ((v1.c_2) drawable).e().prepareToDraw();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public final T get() {
    // Drawables with a constant state are cloned, so each caller gets its own instance. Drawables
    // without one are returned shared.
    Drawable.ConstantState constantState = drawable.getConstantState();
    if (constantState == null) {
      return drawable;
    } else {
      return (T) constantState.newDrawable();
    }
  }
}
