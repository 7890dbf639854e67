/*
 * Draws a home-screen search widget themed for day or night and makes its button launch
 * MainActivity with the "fromWidget" extra. onUpdate rebuilds each instance's views, and onReceive
 * redraws all placed instances on a configuration change so the theme follows the system night
 * mode.
 */
package net.belvavio.browser;

import app.ui.Settings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

public class SearchWidget extends AppWidgetProvider {

    /**
     * Theme base 2 forces night and 1 forces day; any other value follows the system night flag in
     * the current configuration.
     */
    private boolean isNightMode(Context context) {
        Settings.init(context);
        int theme = Settings.getThemeBase();
        if (theme == 2) return true;
        if (theme == 1) return false;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, SearchWidget.class));
            // Skipped when no widget of this class is placed.
            if (ids.length > 0) this.onUpdate(context, manager, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean isNightMode = isNightMode(context);
        for (int widgetId: appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_widget);
            views.setImageViewResource(R.id.search_icon, isNightMode ? R.mipmap.ic_blue : R.mipmap.ic_earth);
            views.setInt(R.id.search_btn, "setBackgroundResource", isNightMode ? R.drawable.search_align_night : R.drawable.search_align_day);
            views.setTextColor(R.id.search_input, isNightMode ? 0xFFAAAAAA : 0xFF999999);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("fromWidget", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code gives each widget its own PendingIntent,
            // which FLAG_UPDATE_CURRENT refreshes on each update.
            views.setOnClickPendingIntent(R.id.search_btn, PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
