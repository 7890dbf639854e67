/*
 * Shows a filled or outlined bookmark icon and remembers which one it shows. When
 * WebTabFragment.pageColorSync reports a dark theme, fixed white drawables are used; otherwise the
 * drawable comes from a theme attribute resolved through MainActivity.sessionStore. Visibility
 * changes are mirrored into a flag that callers can read.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.StatusBarTheme;

@SuppressLint("AppCompatCustomView")
public class BookmarkView extends ImageView {
    private boolean bookmarked = false, visibleFlag = true;

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void updateIcon(boolean active) {
        bookmarked = active;
        StatusBarTheme theme = WebTabFragment.pageColorSync;
        if(theme != null && theme.isDarkApplied()) {
            setImageResource(active ? R.drawable.ic_bookmark_white : R.drawable.ic_bookmark_border_white);
        } else {
            setImageResource(MainActivity.sessionStore.getThemeResourceId(active ? R.attr.bookmark_mark : R.attr.bookmark_unmark));
        }
    }
    public boolean isBookmarked() {
        return bookmarked;
    }
    public boolean isVisibleFlag() {
        return visibleFlag;
    }
    public void setBookmarked(boolean isBookmarked) {
        // The icon is redrawn only when the state changes, so after a theme change it stays as it
        // was until updateIcon is called directly.
        if (bookmarked != isBookmarked) {
            updateIcon(isBookmarked);
        }
    }
    @Override
    public void setVisibility(int visible) {
        super.setVisibility(visible);
        visibleFlag = visible == VISIBLE;
    }
}
