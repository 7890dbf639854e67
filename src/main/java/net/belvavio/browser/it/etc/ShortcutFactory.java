/*
 * Creates a ShortcutInfo.Builder for an id; ShortcutCreator calls it only behind its API 26 check.
 */
package net.belvavio.browser.it.etc;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class ShortcutFactory {
  public static ShortcutInfo.Builder newShortcutBuilder(Context context, String id) {
    return new ShortcutInfo.Builder(context, id);
  }
}
