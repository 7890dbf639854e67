package net.belvavio.browser;

/**
 * One-int callback: layout views report a size change (always 0), UploadActivity a permission
 * answer (1 granted, 0 refused).
 */
public interface LayoutCallback {
    void onResult(int value);
}
