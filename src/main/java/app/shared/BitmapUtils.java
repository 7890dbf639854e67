package app.shared;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Bitmap helpers shared by thumbnails, captures and the crop views.
 */
public class BitmapUtils {
    /** Larger than this on either side, a bitmap is drawn with a software layer (GL texture limit). */
    private static final int MAX_TEXTURE_SIZE = 4096;

    /**
     * The size of a w x h image fitted inside maxWidth x maxHeight with its aspect kept; an image
     * that already fits keeps its size. E.g. 1080x12000 in 4000x6000 gives 540x6000.
     */
    public static int[] fitSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) return new int[]{width, height};
        double ratio = Math.min(1d, Math.min(maxWidth / (double) width, maxHeight / (double) height));
        return new int[]{Math.max(1, (int) Math.round(width * ratio)), Math.max(1, (int) Math.round(height * ratio))};
    }

    /** Scales the bitmap to fill the box maxWidth x maxHeight as far as its aspect allows; null gives null. */
    public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        double ratio = Math.min(maxWidth / (double) w, maxHeight / (double) h);
        int nw = Math.max(1, (int) Math.round(w * ratio));
        int nh = Math.max(1, (int) Math.round(h * ratio));
        if (nw == w && nh == h) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    /** Decodes a file path; null when it cannot be read. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) return null;
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /** Decodes a file path or a content:/file: URI string; null when it cannot be read. */
    public static Bitmap loadBitmap(Context context, String location) {
        if (location == null) return null;
        if (location.startsWith(ContentResolver.SCHEME_CONTENT + ":") || location.startsWith(ContentResolver.SCHEME_FILE + ":")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(location))) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (OutOfMemoryError | Exception e) {
                return null;
            }
        }
        return loadBitmap(location);
    }

    public static boolean needsSoftwareLayer(int width, int height) {
        return width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
