/*
 * Draws a resizable crop rectangle over an image shown in a separate ImageView, lets the user drag
 * its edges or the whole box, and writes the chosen region of the full-size bitmap to a JPEG in
 * the cache directory. setImageView must run after layout, since it reads measured sizes to place
 * the image bounds and an initial box covering the whole fitted image. Touch moves go through
 * dragTo, which changes left/top/right/bottom and invalidates. onDraw paints the dim overlay,
 * thirds grid, outline and corner marks from those same fields. saveCroppedImage maps the box back
 * to bitmap pixels using the ratio of bitmap height to fitted height.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.shared.BitmapUtils;

public class CropView extends View {

    /**
     * Crop box edges in view pixels; dragTo only ever sets them to points inside the image bounds.
     */
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    /**
     * Bounds of the fitted image inside this view, fixed by setImageView; they limit dragging and
     * anchor both the dim overlay and the crop offsets.
     */
    private int imageRight = 0;
    private int imageBottom = 0;
    private int imageLeft = 0;
    private int imageTop = 0;
    /**
     * Drag modes chosen for the current gesture; ACTION_DOWN resets both to 0 so the first move
     * picks a mode.
     */
    private int horizontalTouch = 0;
    private int verticalTouch = 0;
    /**
     * Previous pointer position in move mode, used to get the per-event delta.
     */
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private boolean enabled = true;

    /**
     * Draws an L-shaped mark at each corner, offset 10px outside the box so it frames the outline
     * rather than covering it; each arm reaches 25px outward and 30px inward along its edge.
     */
    private void drawCorners(Canvas canvas) {
        Paint paintc = new Paint();
        paintc.setStyle(Paint.Style.STROKE);
        paintc.setStrokeWidth(10);
        paintc.setColor(Color.WHITE);
        canvas.drawLine(left-10, top-25, left-10, top+30, paintc);
        canvas.drawLine(left-25, top-10, left+30, top-10, paintc);
        canvas.drawLine(right+10, top-25, right+10, top+30, paintc);
        canvas.drawLine(right+25, top-10, right-30, top-10, paintc);
        canvas.drawLine(left-10, bottom+25, left-10, bottom-30, paintc);
        canvas.drawLine(left-25, bottom+10, left+30, bottom+10, paintc);
        canvas.drawLine(right+10, bottom+25, right+10, bottom-30, paintc);
        canvas.drawLine(right+25, bottom+10, right-30, bottom+10, paintc);
    }

    /**
     * Dims the image outside the box with four rectangles: full-width bands above and below the
     * box, then left and right strips between top and bottom, so no area is painted twice; the +1
     * stretches each band one pixel past the image's right and bottom.
     */
    private void drawDimOverlay(Canvas canvas) {
        Paint paintc = new Paint();
        paintc.setStyle(Paint.Style.FILL);
        @ColorInt
        int color = ContextCompat.getColor(getContext(), 2131099709);
        paintc.setColor(color);
        canvas.drawRect(imageLeft, imageTop, imageRight + 1, top, paintc);
        canvas.drawRect(imageLeft, bottom, imageRight + 1, imageBottom + 1, paintc);
        canvas.drawRect(imageLeft, top, left, bottom, paintc);
        canvas.drawRect(right, top, imageRight + 1, bottom, paintc);
    }
    /**
     * Draws rule-of-thirds lines inside the box; dividing by 3f keeps fractional positions, e.g. a
     * 100px-wide box gets lines at left+33.33 and right-33.33.
     */
    private void drawGrid(Canvas canvas) {
        Paint paintc = new Paint();
        paintc.setStyle(Paint.Style.STROKE);
        paintc.setStrokeWidth(1);
        paintc.setColor(Color.WHITE);

        float thirdWidth = (right - left) / 3f;
        canvas.drawLine(left + thirdWidth, top, left + thirdWidth, bottom, paintc);      // 세로 1/3
        canvas.drawLine(right - thirdWidth, top, right - thirdWidth, bottom, paintc);    // 세로 2/3

        float thirdHeight = (bottom - top) / 3f;
        canvas.drawLine(left, top + thirdHeight, right, top + thirdHeight, paintc);      // 가로 1/3
        canvas.drawLine(left, bottom - thirdHeight, right, bottom - thirdHeight, paintc);// 가로 2/3
    }

    private final Paint paint;
    private boolean isCropEnabled() {
        return enabled;
    }
    // Touch modes: 5 = move the whole box, 1/2 = bottom/top edge, 3/4 = right/left edge, 0 = none yet
    private void dragTo(int mx, int my) {
        // Ignores points outside the image or more than 100px beyond the bottom or right of the
        // box; no such distance limit applies above or to the left.
        if (bottom + 100 < my || right + 100 < mx
                || mx < imageLeft || my < imageTop
                || mx > imageRight || my > imageBottom) return;
        // Move mode applies only when no edge has been grabbed this gesture and the point lies
        // inside the box inset by one seventh of the box width on every side, e.g. a 210px-wide
        // box leaves a 30px margin.
        if ((horizontalTouch == 5 || horizontalTouch == 0)
                && (verticalTouch == 5 || verticalTouch == 0)
                && (left + ((right - left) / 7) < mx && top + ((right - left) / 7) < my)
                && (right - ((right - left) / 7) > mx && bottom - ((right - left) / 7) > my)) {
            // The first move event only records the anchor point, so the box does not jump by the
            // distance from where the finger came down.
            if (horizontalTouch == 0 || verticalTouch == 0) {
                horizontalTouch = 5;
                verticalTouch = 5;
                lastTouchX = mx;
                lastTouchY = my;
                return;
            }
            // Shifts both horizontal edges by the delta only if the box stays strictly inside the
            // image; a step that would cross is dropped, not clamped, e.g. right 500, image right
            // 510, delta 15 leaves the box still. The vertical axis below works the same way,
            // independently.
            if (lastTouchX < mx) {
                if (right + (mx - lastTouchX) < imageRight) {
                    right += mx - lastTouchX;
                    left += mx - lastTouchX;
                }
            } else if (lastTouchX > mx) {
                if (left - (lastTouchX - mx) > imageLeft) {
                    right -= lastTouchX - mx;
                    left -= lastTouchX - mx;
                }
            }
            if (lastTouchY < my) {
                if (bottom + (my - lastTouchY) < imageBottom) {
                    bottom += my - lastTouchY;
                    top += my - lastTouchY;
                }
            } else if (lastTouchY > my) {
                if (top - (lastTouchY - my) > imageTop) {
                    bottom -= lastTouchY - my;
                    top -= lastTouchY - my;
                }
            }
            // The anchor advances even when a step was rejected, so the rejected distance is lost
            // rather than applied later.
            lastTouchX = mx;
            lastTouchY = my;
            invalidate();
            return;
        }
        // The bottom edge is grabbed if the point is within 100px of it and more than 100px below
        // top, which keeps the box over 100px tall. Once mode 1 or 2 is set, only that edge
        // follows later events. In move mode neither branch matches.
        if ((verticalTouch == 1 || verticalTouch == 0) && bottom - 100 < my && bottom + 100 > my && top + 100 < my) {
            verticalTouch = 1;
            bottom = my;
            invalidate();
        } else if ((verticalTouch == 2 || verticalTouch == 0) && top - 100 < my && top + 100 > my && bottom - 100 > my) {
            verticalTouch = 2;
            top = my;
            invalidate();
        }

        // Same for the horizontal axis with modes 3 (right) and 4 (left); both axes can be grabbed
        // by one event, so a touch near a corner drags that corner.
        if ((horizontalTouch == 3 || horizontalTouch == 0) && right - 100 < mx && right + 100 > mx && left + 100 < mx) {
            horizontalTouch = 3;
            right = mx;
            invalidate();
        } else if ((horizontalTouch == 4 || horizontalTouch == 0) && left - 100 < mx && left + 100 > mx && right - 100 > mx) {
            horizontalTouch = 4;
            left = mx;
            invalidate();
        }
    }
    public void disable() {
        enabled = false;
    }
    public void enable() {
        enabled = true;
    }
    /**
     * Loads the full-size image from img and maps the box into its pixels. The scale comes from
     * heights alone, e.g. a 3000px-tall bitmap fitted to 1000px gives ratio 3, so a box 50px from
     * imageLeft starts at bitmap x 150. Width and height are cut to what remains of the bitmap
     * past the crop origin. Returns the written cache file, or null if loading or writing fails.
     */
    public File saveCroppedImage(ImageView imageView, String img) {
        Bitmap bitmap = BitmapUtils.loadBitmap(getContext(), img);
        if (bitmap == null) return null;
        BitmapDrawable bd = ((BitmapDrawable) imageView.getDrawable());
        int[] imgSize = BitmapUtils.fitSize(bd.getBitmap().getWidth(), bd.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        double ratio = bitmap.getHeight() / (double) imgSize[1];
        int cropLeft = (int) ((left - imageLeft) * ratio);
        int cropTop = (int) ((top - imageTop) * ratio);
        int cropWidth = (int) ((right - left) * ratio);
        int cropHeight = (int) ((bottom - top) * ratio);

        // crop the bitmap to the selected region
        Bitmap cropped = Bitmap.createBitmap(bitmap,
                cropLeft, cropTop,
                cropWidth > bitmap.getWidth() - cropLeft ? bitmap.getWidth() - cropLeft : cropWidth,
                cropHeight > bitmap.getHeight() - cropTop ? bitmap.getHeight() - cropTop : cropHeight
        );

        // save the cropped bitmap to the cache directory
        try {
            // create a new file in the cache directory
            File cacheDir = getContext().getCacheDir();
            // createTempFile picks a new unique name on each call, so repeated saves produce
            // separate files; nothing here deletes them.
            File tempFile = File.createTempFile("temp_", ".jpg", cacheDir);
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                // The stream is closed by try-with-resources before the bitmaps are recycled.
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            // recycle the bitmaps to release memory
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);

            // return the temp file
            return tempFile;
        } catch (IOException e) {
            // Both bitmaps are released on failure as well, since the exception can only come
            // after the crop was made.
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return null;
        }
    }
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        drawDimOverlay(canvas);
        drawGrid(canvas);
        // Painted after the overlay and grid and before the corner marks, so later layers sit on
        // top; min/max keeps the rectangle well-formed whichever edge is larger.
        canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(right, left), Math.max(bottom, top), paint);
        drawCorners(canvas);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, events are still consumed so they do not reach views below.
        if (!isCropEnabled()) return true;
        switch (event.getAction()) {
            // Each new gesture clears both modes so its first move decides between moving the box
            // and grabbing edges.
            case MotionEvent.ACTION_DOWN -> {
                horizontalTouch = 0;
                verticalTouch = 0;
            }
            case MotionEvent.ACTION_MOVE ->
                    dragTo((int) event.getX(), (int) event.getY());
        }
        return true;
    }
    /**
     * Must be called after both this view and imageView are laid out. It centres the fitted image
     * size in this view's measured size and starts the box covering the whole image. Integer
     * halving can drop a pixel, e.g. fitted width 301 in a 1080px view gives 390..690.
     */
    public void setImageView(ImageView imageView) {
        BitmapDrawable bd = ((BitmapDrawable) imageView.getDrawable());
        int[] imgSize = BitmapUtils.fitSize(bd.getBitmap().getWidth(), bd.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        left = (getMeasuredWidth() / 2) - (imgSize[0] / 2);
        right = (getMeasuredWidth() / 2) + (imgSize[0] / 2);
        top = (getMeasuredHeight() / 2) - (imgSize[1] / 2);
        bottom = (getMeasuredHeight() / 2) + (imgSize[1] / 2);
        imageLeft = left;
        imageRight = right;
        imageTop = top;
        imageBottom = bottom;
        this.invalidate();
    }

    /**
     * The outline paint is kept for all draws, while the other layers build their paints on each
     * draw call.
     */
    public CropView(Context context) {
        super(context, null);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }
}
