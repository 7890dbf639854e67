// Stand-in for the PatternLockView library's pattern helpers (library not served): pattern as dot ids, and its SHA-1.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class PatternLockUtils {

    /** The dot ids in drawing order, e.g. "0124" (row * size + column). */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }

    /** Lower-case hex SHA-1 of patternToString's UTF-8 bytes. */
    public static String patternToSha1(PatternLockView view, List<PatternLockView.Dot> pattern) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(patternToString(view, pattern).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
