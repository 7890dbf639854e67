/*
 * Static helpers for int arrays, string splitting and parsing, file-name cleanup and
 * de-duplication, and Android view trees. The view helpers apply a typeface, release views and
 * capture a bitmap. The helpers are independent except that uniqueFileName builds on
 * sanitizeFileName and splitExtension, and splitDotSegments uses countChar.
 */
package app.shared;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.belvavio.browser.MainActivity;

public class GeneralUtils {
    /**
     * The input array is left unchanged, so callers must keep the returned array, which is one
     * element longer.
     */
    public static int[] appendElement(int[] arr, int objectToInsert) {
        int[] newArr = Arrays.copyOf(arr, arr.length + 1);
        newArr[arr.length] = objectToInsert;
        return newArr;
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Window brightness runs from 0 to 1, and a negative value such as -1 hands control back
        // to the system setting.
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }
    public static boolean containsElement(int[] myArray, int neededElement) {
        for (int element : myArray) {
            if (element == neededElement)
                return true;
        }
        return false;
    }

    public static String sanitizeFileName(String fileName) {
        // After Java unescaping, the class holds |, backslash, ?, *, <, ", :, > and /, and every
        // run of them is dropped: "a:b/c.txt" becomes "abc.txt".
        String illegalChars = "|\\\\?*<\":>/";
        return fileName.replaceAll("[" + illegalChars + "]+", "");
    }

    public static int countChar(String str, char c) {
        int cnt = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                cnt++;
            }
        }
        return cnt;
    }

    public static String substringBefore(String rawData, String key) {
        // Cuts at the first occurrence: "k=v=w" with "=" gives "k". A key that is absent returns
        // the input unchanged.
        int before = rawData.indexOf(key);
        if (before > -1)
            return rawData.substring(0, before);
        return rawData;
    }

    public static long parseLongOrDefault(String value) {
        try {
            // Any failure, including null, non-digits or out-of-range input, returns -1, which
            // callers cannot tell apart from a real "-1".
            return Long.parseLong(value);
        } catch (Exception e) {
            return -1L;
        }
    }

    public static int percentOf(int value, int total) {
        // The result is truncated toward zero, so 1 of 3 gives 33. When total is 0, the division
        // yields NaN or infinity, which the cast turns into 0 or an int extreme.
        return (int) ((double) value / (double) total * 100d);
    }

    public static String[] splitDotSegments(String input) {
        // Produces one entry per dot, each the remainder after dropping one more leading segment.
        // "a.b.c" gives {"a.b.c", "b.c"}, so the last segment on its own is never included, and
        // input without dots gives an empty array.
        int segments = countChar(input, '.');
        String[] segs = new String[segments];
        for (int i = 0, j = 0; i < segments; i++, j++) {
            segs[j] = input;
            input = input.substring(input.indexOf(".") + 1);
        }
        return segs;
    }

    public static File getDownloadsDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String unescapeQuoted(String enclosed) {
        // Input needs at least two characters; the first and last are dropped. Doubled backslashes
        // are collapsed before each \" becomes a plain quote.
        return enclosed.substring(1, enclosed.length() - 1)
                .replace("\\\\", "\\")
                .replace("\\\"", "\"");
    }

    public static int counter;

    /**
     * Returns only a file name, not a path, that did not exist in dirPath when checked. If
     * "report.pdf" exists the result is "report (1).pdf", then "report (2).pdf", and so on. The
     * base is cut to 120 characters before any suffix is added. A name ending in a dot loses the
     * dot because its extension is empty.
     */
    public static String uniqueFileName(String dirPath, String originalName) {
        String sanitized = sanitizeFileName(originalName);
        String[] parts = splitExtension(sanitized);

        String baseFileName = parts[0];
        if (baseFileName.length() > 120) baseFileName = baseFileName.substring(0, 120);
        String extensionPart = parts[1].isEmpty() ? "" : "." + parts[1];

        File file = new File(dirPath, baseFileName + extensionPart);
        int i = 1;

        while (file.exists()) {
            String newName = String.format(Locale.ENGLISH, "%s (%d)%s", baseFileName, i++, extensionPart);
            file = new File(dirPath, newName);
        }
        return file.getName();
    }

    public static String[] splitExtension(String fileName) {
        String[] sp = new String[]{fileName, ""};
        // Splits at the last dot: "a.tar.gz" gives {"a.tar", "gz"} and ".bashrc" gives {"",
        // "bashrc"}. A name without a dot stays whole with an empty extension.
        int lastDotIndex = fileName.lastIndexOf(".");
        if (lastDotIndex > -1) {
            String baseFileName = fileName.substring(0, lastDotIndex);
            String extensionPart = fileName.substring(lastDotIndex + 1);
            sp[0] = baseFileName;
            sp[1] = extensionPart;
        }
        return sp;
    }

    public static int[] removeElement(int[] arr, int element) {
        // Drops every occurrence and always returns a new array, even when nothing matched.
        List<Integer> result = new ArrayList<>();

        for (int n : arr) {
            if (n != element) {
                result.add(n);
            }
        }

        int[] newArr = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            newArr[i] = result.get(i);
        }
        return newArr;
    }

    public static void applyTypefaceToTextViews(View view) {
        // Does nothing until MainActivity.customTypeface is set. Only descendants are restyled,
        // never the view passed in. A TextView whose style is exactly BOLD keeps bold; all others,
        // bold italic included, get the plain face.
        if (MainActivity.customTypeface == null) return;
        if (view != null && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    final Typeface typeface = textView.getTypeface();
                    if (typeface != null && typeface.getStyle() == Typeface.BOLD) {
                        textView.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
                    } else {
                        textView.setTypeface(MainActivity.customTypeface);
                    }
                }
                applyTypefaceToTextViews(child);
            }
        }
    }

    public static void releaseViewTree(View rootView) {
        if (rootView == null) return;
        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0, childCount = group.getChildCount(); i < childCount; i++) {
                // Children are released bottom-up before the group detaches them. AdapterView is
                // spared removeAllViews because that call throws UnsupportedOperationException on
                // it.
                releaseViewTree(group.getChildAt(i));
            }
            if (!(rootView instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
        if (rootView instanceof ImageView) {
            ((ImageView) rootView).setImageDrawable(null);
        }
        rootView.setBackground(null);
    }

    public static Bitmap captureViewBitmap(View view) {
        // A view that has not been laid out has zero size, so it returns null rather than building
        // an empty cache.
        if (view == null || view.getWidth() < 1 || view.getHeight() < 1) {
            return null;
        }
        Bitmap bitmap = null;
        view.setDrawingCacheEnabled(true);
        Bitmap cache = view.getDrawingCache();
        if (cache != null) {
            // The bitmap is taken before the cache is disabled, because
            // setDrawingCacheEnabled(false) destroys the cached bitmap. It stays null if the cache
            // could not be built.
            bitmap = Bitmap.createBitmap(cache);
        }
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
