/*
 * Turns an Intent's extras into zxing decode hints. Each DecodeHintType except CHARACTER_SET,
 * NEED_RESULT_POINT_CALLBACK and POSSIBLE_FORMATS is looked up as an extra under its enum name.
 * Presence alone sets a Void-typed hint, and other hints are copied only when the extra's value is
 * an instance of the hint's declared value type.
 */
package app.device;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.zxing.DecodeHintType;

public final class IntentHints {
    private static final String TAG = "d";
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public static Map<DecodeHintType, Object> parseHints(Intent intent) {
        BaseBundle extras = intent.getExtras();
        // No extras at all gives null, while extras that match no hint give an empty map, so
        // callers must handle both.
        if (extras == null || extras.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        for (DecodeHintType key : DecodeHintType.values()) {

            // These hints are never taken from the extras
            if (key == DecodeHintType.CHARACTER_SET || key == DecodeHintType.NEED_RESULT_POINT_CALLBACK ||
                    key == DecodeHintType.POSSIBLE_FORMATS) {
                continue;
            }

            String keyName = key.name();
            if (extras.containsKey(keyName)) {
                // For example an extra named TRY_HARDER, whose value type is Void, becomes
                // TRY_HARDER=TRUE whatever value the extra carries.
                if (key.getValueType().equals(Void.class)) {
                    // Hints without a value are stored as Boolean.TRUE
                    hints.put(key, Boolean.TRUE);
                } else {
                    Object value = extras.get(keyName);
                    // A mismatched value, such as a String under ALLOWED_LENGTHS whose type is
                    // int[], is logged and skipped rather than failing the whole parse.
                    if (key.getValueType().isInstance(value)) {
                        hints.put(key, value);
                    } else {
                        Log.w(TAG, "Ignoring hint " + key + " because it is not assignable from " + value);
                    }
                }
            }
        }
        Log.i(TAG, "Hints from the Intent: " + hints);
        return hints;
    }
}
