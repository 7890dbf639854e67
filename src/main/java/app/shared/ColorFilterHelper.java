package app.shared;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import net.belvavio.browser.it.NightMode;

/**
 * Night-mode colour filters drawn through a hardware layer paint: NightMode.mode 1 inverts
 * (hue kept), mode 2 dims. Removing a filter sets the view back to no layer.
 */
public class ColorFilterHelper {
    private static Paint invertCache, dimCache;

    private static ColorMatrix invertMatrix(boolean keepHue) {
        ColorMatrix m = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        if (keepHue) {
            // Inverting turns hues to their opposite; a 180 degree turn brings them back.
            ColorMatrix hue = new ColorMatrix();
            float cos = -1f, sin = 0f;
            float lr = 0.213f, lg = 0.715f, lb = 0.072f;
            hue.set(new float[]{
                    lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                    lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                    lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
                    0, 0, 0, 1, 0});
            m.postConcat(hue);
        }
        return m;
    }

    private static Paint paintOf(ColorMatrix matrix) {
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        return paint;
    }

    public Paint invertPaint(boolean keepHue) {
        return paintOf(invertMatrix(keepHue));
    }

    /** Scales the colours down: to 50% when strong, else to 70%; alpha is kept or scaled alike. */
    public Paint darkPaint(boolean strong, boolean keepAlpha) {
        float s = strong ? 0.5f : 0.7f;
        return paintOf(new ColorMatrix(new float[]{
                s, 0, 0, 0, 0,
                0, s, 0, 0, 0,
                0, 0, s, 0, 0,
                0, 0, 0, keepAlpha ? 1 : s, 0}));
    }

    public Paint createDimPaint(boolean dim) {
        return dim ? darkPaint(false, true) : null;
    }

    private static void setPaint(View view, Paint paint) {
        if (view == null) return;
        view.setLayerType(paint == null ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, paint);
    }

    /** The paint of the current night mode (1 invert, 2 dim), shared between calls; null for other modes. */
    private Paint modePaint() {
        if (NightMode.mode == 1) {
            if (invertCache == null) invertCache = invertPaint(true);
            return invertCache;
        }
        if (NightMode.mode == 2) {
            if (dimCache == null) dimCache = darkPaint(false, true);
            return dimCache;
        }
        return null;
    }

    public void applyCachedFilter(View view, boolean enable) {
        setPaint(view, enable ? modePaint() : null);
    }

    public void apply(View view, boolean enable) {
        applyCachedFilter(view, enable);
    }

    /** Inverts the view (e.g. a light icon on a light background), or clears the filter. */
    public void applyFilter(View view, boolean invert) {
        setPaint(view, invert ? invertPaint(true) : null);
    }

    public void applyFilter(View view, boolean enable, boolean clear) {
        setPaint(view, enable && !clear ? modePaint() : null);
    }

    public void applyInvert(View view) {
        setPaint(view, invertPaint(true));
    }

    public void applyDim(View view) {
        setPaint(view, darkPaint(false, true));
    }

    public void applyHighFilter(View view) {
        applyInvert(view);
    }

    public void applyLowFilter(View view) {
        applyDim(view);
    }
}
