/*
 * Keeps an ImageView as tall as its measured width. In MATRIX scale mode it fits the drawable
 * itself, recomputing the image matrix whenever the frame, drawable or resource changes. The
 * drawable is scaled to cover the content area: centred horizontally when it is relatively wider
 * than the view, and kept at the top when it is relatively taller.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class SquareImageView extends ImageView {
    private void updateMatrix() {
        if (getScaleType() == ScaleType.MATRIX) {
            Drawable d = getDrawable();
            if (d != null) {
                int dWidth = d.getIntrinsicWidth();
                int dHeight = d.getIntrinsicHeight();
                Matrix m = new Matrix();
                int vWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int vHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                float scale;
                float dx = 0, dy = 0;
                // Cross-multiplying compares aspect ratios without division. For example, a
                // 200x100 drawable in a 100x100 area gives 20000 > 10000, so height sets the scale
                // at 1.0 and dx = (100 − 200) × 0.5 = −50.
                if (dWidth * vHeight > vWidth * dHeight) {
                    scale = vHeight / (float) dHeight;
                    dx = (vWidth - dWidth * scale) * 0.5f;
                } else {
                    scale = vWidth / (float) dWidth;
                    dy = (vHeight - dHeight * scale) * 0.f;
                }
                m.setScale(scale, scale);
                m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                setImageMatrix(m);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = getMeasuredWidth();
        // The height copies the width produced under the parent's constraints.
        setMeasuredDimension(size, size);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    public SquareImageView(Context context, AttributeSet set) {
        super(context, set);
    }
}
