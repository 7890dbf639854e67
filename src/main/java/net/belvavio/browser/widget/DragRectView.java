/*
 * Lets the user pick a crop rectangle over an image shown in an ImageView and writes that region
 * of the full-size image to a JPEG file. setImageView must run after layout: it sizes both the
 * rectangle and the image bounds to the fitted image, centred in this view. onTouchEvent then
 * moves the rectangle or drags single edges, kept inside those bounds. onDraw paints a dark mask,
 * thirds guides, a border and corner brackets. The crop methods scale the rectangle from view
 * pixels to bitmap pixels and save the result.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.belvavio.browser.R;

import app.shared.BitmapUtils;
import androidx.core.content.ContextCompat;

public class DragRectView extends View {

    /**
     * Crop rectangle in this view's pixel coordinates; touch handling changes it, and drawing and
     * cropping read it.
     */
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    /**
     * Bounds of the displayed image, fixed by setImageView; the crop rectangle and the touches
     * that move it are kept inside them.
     */
    private int image_right = 0;
    private int image_bottom = 0;
    private int image_left = 0;
    private int image_top = 0;
    /**
     * Drag mode for the current gesture: 0 means not yet chosen and 5 moves the whole rectangle;
     * V_mode 1 and 2 drag the bottom and top edges, H_mode 3 and 4 the right and left edges.
     */
    private int H_mode = 0;
    private int V_mode = 0;
    /**
     * Last touch position while moving the rectangle, used to compute each event's shift.
     */
    private int xx = 0;
    private int yy = 0;

    /**
     * When false, onTouchEvent still consumes touches but leaves the rectangle unchanged.
     */
    private boolean isInputEnabled = true;


    public void disableInput(){
        isInputEnabled = false;
    }

    public void enableInput(){
        isInputEnabled = true;
    }

    private final Paint borderPaint = new Paint();

    public DragRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8f);

    }

    /**
     * Each corner gets two white strokes set 10 px outside the rectangle, each running from 25 px
     * beyond the corner to 30 px along the edge, which forms a bracket.
     */
    private void drawCorners(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);
        paint.setColor(Color.WHITE);
        float l = left, t = top, r = right, b = bottom;
        canvas.drawLine(l - 10, t - 25, l - 10, t + 30, paint); //좌측상단 <방향
        canvas.drawLine(l - 25, t - 10, l + 30, t - 10, paint); //좌측상단 ^방향

        canvas.drawLine(r + 10, t - 25, r + 10, t + 30, paint); //우측상단 >방향
        canvas.drawLine(r + 25, t - 10, r - 30, t - 10, paint); //우측상단 ^방향

        canvas.drawLine(l - 10, b + 25, l - 10, b - 30, paint); //좌측하단 <방향
        canvas.drawLine(l - 25, b + 10, l + 30, b + 10, paint); //좌측하단 v방향

        canvas.drawLine(r + 10, b + 25, r + 10, b - 30, paint); //우측하단 >방향
        canvas.drawLine(r + 25, b + 10, r - 30, b + 10, paint); //우측하단 v방향
    }

    /**
     * Darkens the image outside the crop rectangle with four bands: full-width strips above and
     * below it and two side strips between top and bottom, so no area is painted twice. The +1
     * carries the mask onto the last column and row of the image bounds.
     */
    private void drawMask(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark));
        float l = left, t = top, r = right, b = bottom;
        canvas.drawRect(image_left, image_top, image_right + 1, t, paint);
        canvas.drawRect(image_left, b, image_right + 1, image_bottom + 1, paint);
        canvas.drawRect(image_left, t, l, b, paint);
        canvas.drawRect(r, t, image_right + 1, b, paint);
    }

    /**
     * Rule-of-thirds grid: for l=90 and r=990 the vertical lines fall at x=390 and x=690.
     */
    private void drawGuides(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.WHITE);
        float l = left, t = top, r = right, b = bottom;
        canvas.drawLine(l + ((r - l) / 3f), t, l + ((r - l) / 3f), b, paint);
        canvas.drawLine(r - ((r - l) / 3f), t, r - ((r - l) / 3f), b, paint);
        canvas.drawLine(l, t + ((b - t) / 3f), r, t + ((b - t) / 3f), paint);
        canvas.drawLine(l, b - ((b - t) / 3f), r, b - ((b - t) / 3f), paint);
    }

    private boolean isInputEnabled() {
        return isInputEnabled;
    }

    /**
     * Saves to a temporary file in the app cache directory and returns null if the file can't be
     * created or written.
     */
    public File cropToCache(ImageView imageView, String location) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapUtils.loadBitmap(location);
        int[] v = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(),
                imageView.getWidth(), imageView.getHeight());
        // Uses one ratio, the loaded bitmap's height over the fitted display height, on both axes.
        // Example: a 3000 px tall bitmap shown 1500 px tall gives ratio 2, so an offset of 50 view
        // pixels from image_left becomes x=100.
        final double ratio = (double) bitmap.getHeight() / (double) v[1];
        final int x = (int) ((this.left - this.image_left) * ratio);
        final int y = (int) ((this.top - this.image_top) * ratio);
        final int width = (int) ((this.right - this.left) * ratio);
        final int height = (int) ((this.bottom - this.top) * ratio);
        // Width and height are clamped to what remains of the bitmap past x and y: with a bitmap
        // 2000 px wide, x=1500 and a scaled width of 800, only 500 is used.
        final Bitmap cropped = Bitmap.createBitmap(bitmap, x, y,
                width > bitmap.getWidth() - x ? bitmap.getWidth() - x : width,
                height > bitmap.getHeight() - y ? bitmap.getHeight() - y : height);

        final File file;
        try {
            file = File.createTempFile("temp_", ".jpg", getContext().getCacheDir());
        } catch (IOException e) {
            return null;
        }
        // Writes at JPEG quality 100, then recycles both bitmaps whether the write succeeds or
        // fails.
        try(FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
        } catch (IOException e) {
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return null;
        }
        return file;
    }

    /**
     * Same mapping and clamping as cropToCache, but the file is created in the default temporary
     * directory rather than the cache directory.
     */
    public File cropToTempFile(ImageView imageView, String location) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapUtils.loadBitmap(location);
        int[] v = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(),
                imageView.getWidth(), imageView.getHeight());
        final double ratio = (double) bitmap.getHeight() / (double) v[1];
        final int x = (int) ((this.left - this.image_left) * ratio);
        final int y = (int) ((this.top - this.image_top) * ratio);
        final int width = (int) ((this.right - this.left) * ratio);
        final int height = (int) ((this.bottom - this.top) * ratio);
        final Bitmap cropped = Bitmap.createBitmap(bitmap, x, y,
                width > bitmap.getWidth() - x ? bitmap.getWidth() - x : width,
                height > bitmap.getHeight() - y ? bitmap.getHeight() - y : height);

        try {
            final File file = File.createTempFile("temp_", ".jpg");
            try(FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return file;
        } catch (IOException e) {
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return null;
        }
    }

    /**
     * Same as cropToTempFile, except that the source is decoded with BitmapFactory.decodeFile, the
     * file is marked for deletion when the virtual machine exits, and write failures are printed.
     */
    public File cropFromFile(ImageView imageView, String location) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapFactory.decodeFile(location);
        int[] v = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(),
                imageView.getWidth(), imageView.getHeight());
        final double ratio = (double) bitmap.getHeight() / (double) v[1];
        final int x = (int) ((this.left - this.image_left) * ratio);
        final int y = (int) ((this.top - this.image_top) * ratio);
        final int width = (int) ((this.right - this.left) * ratio);
        final int height = (int) ((this.bottom - this.top) * ratio);
        final Bitmap cropped = Bitmap.createBitmap(bitmap, x, y,
                width > bitmap.getWidth() - x ? bitmap.getWidth() - x : width,
                height > bitmap.getHeight() - y ? bitmap.getHeight() - y : height);

        try {
            final File file = File.createTempFile("temp_", ".jpg");
            file.deleteOnExit();
            try(FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(cropped);
            return null;
        }
    }

    /**
     * Paint order matters: the mask goes first so the guides, border and corners stay visible on
     * top. The min/max calls let the border draw even if opposite edges have crossed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMask(canvas);
        drawGuides(canvas);
        canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(right, left), Math.max(bottom, top), borderPaint);
        drawCorners(canvas);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while disabled still consumes the touch.
        if (!isInputEnabled()) {
            return true;
        }
        switch (event.getAction()) {
            // Each new gesture clears both modes so that its first move can choose what to drag.
            case MotionEvent.ACTION_DOWN:
                H_mode = 0;
                V_mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Moves count only inside the image bounds and no more than 100 px below the
                // bottom edge or right of the right edge.
                if (bottom + 100 >= y && right + 100 >= x && x >= image_left && y >= image_top &&
                        x <= image_right && y <= image_bottom) {
                    // Move mode: a touch more than one seventh of the rectangle's width inside
                    // every edge grabs the whole rectangle, e.g. 100 px for a 700 px wide
                    // rectangle; that width-based margin is used vertically too.
                    if (V_mode == 5 || V_mode == 0) {
                        if (H_mode == 5 || H_mode == 0) {
                            if (left + ((right - left) / 7) < x && top + ((right - left) / 7) < y
                                    && right - ((right - left) / 7) > x && bottom - ((right - left) / 7) > y) {
                                // The first qualifying move only records the anchor and locks both
                                // modes to 5; later moves shift by the distance from the previous
                                // point.
                                if (H_mode == 0 || V_mode == 0) {
                                    xx = x;
                                    yy = y;
                                    H_mode = 5;
                                    V_mode = 5;
                                } else {
                                    if (this.xx < x) {
                                        // Each axis shifts only if the leading edge stays strictly
                                        // inside the image; otherwise that axis stays put for this
                                        // event, while the anchor still advances.
                                        if ((this.right + (x - this.xx)) < image_right) {
                                            this.left += x - this.xx;
                                            this.right += x - this.xx;
                                        }
                                    } else if (this.xx > x) {
                                        if ((this.left - (this.xx - x)) > image_left) {
                                            this.left -= this.xx - x;
                                            this.right -= this.xx - x;
                                        }
                                    }if (this.yy < y) {
                                        if ((this.bottom + (y - this.yy)) < image_bottom) {
                                            this.top += y - this.yy;
                                            this.bottom += y - this.yy;
                                        }
                                    } else if (this.yy > y) {
                                        if ((this.top - (this.yy - y)) > image_top) {
                                            this.top -= this.yy - y;
                                            this.bottom -= this.yy - y;
                                        }
                                    }

                                    this.xx = x;
                                    this.yy = y;
                                    invalidate();
                                }
                            }
                        }

                    }
                    // Bottom edge: grabbed within 100 px of it, it then follows y, which must stay
                    // more than 100 px below top, so the height stays above 100 px. Setting V_mode
                    // to 1 shuts out the top edge and move mode for the rest of the gesture.
                    if (V_mode == 1 || V_mode == 0) {
                        if ((this.bottom - 100 < y && (this.bottom + 100) > y) && ((this.top + 100) < y)) {
                            V_mode = 1;
                            this.bottom = y;
                            invalidate();
                        }
                    }
                    // Top edge, the mirror of the bottom case; skipped once V_mode is 1 or 5.
                    if (V_mode == 2 || V_mode == 0) {
                        if ((this.top - 100 < y && (this.top + 100) > y) && ((this.bottom - 100) > y)) {
                            V_mode = 2;
                            this.top = y;
                            invalidate();
                        }
                    }
                    // Horizontal edges are chosen independently of the vertical ones, so dragging
                    // near a corner resizes two edges at once.
                    if (H_mode == 3 || H_mode == 0) {
                        if (this.right - 100 < x && (this.right + 100) > x && (this.left + 100) < x) {
                            this.H_mode = 3;
                            this.right = x;
                            invalidate();
                            // Leaving the switch here skips the left-edge test for this event.
                            break;
                        }
                    }
                    if (H_mode == 4 || H_mode == 0) {
                        if (this.left - 100 < x && (this.left + 100) > x && (this.right - 100) > x) {
                            this.H_mode = 4;
                            this.left = x;
                            invalidate();
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Must run after this view is measured, since it centres on the measured size. Example: a
     * measured width of 1080 and a fitted width of 900 give left 90 and right 990; odd sizes lose
     * a pixel to integer halving.
     */
    public void setImageView(ImageView imageView) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        final int[] v = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(),
                imageView.getWidth(), imageView.getHeight());
        left = getMeasuredWidth() / 2 - v[0] / 2;
        right = getMeasuredWidth() / 2 + v[0] / 2;
        top = getMeasuredHeight() / 2 - v[1] / 2;
        bottom = getMeasuredHeight() / 2 + v[1] / 2;

        // The crop rectangle starts out covering the whole image, and these bounds stay fixed
        // until the next call.
        image_left = left;
        image_right = right;
        image_top = top;
        image_bottom = bottom;

        invalidate();

    }

}
