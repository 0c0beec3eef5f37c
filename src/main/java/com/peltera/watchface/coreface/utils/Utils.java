package com.peltera.watchface.coreface.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.coreface.R;
import com.peltera.watchface.coreface.watchface.DrawWatchFace;
import com.peltera.watchface.coreface.weather.WeatherService;
import com.peltera.watchface.coreface.widgets.ClockWidgetLarge;
import com.peltera.watchface.coreface.widgets.ClockWidgetSmall;
import com.peltera.watchface.coreface.widgets.RefreshService;

public class Utils {
    public static final String SHARED_PREF_NAME = "CoreFace_Prefs";
    // Face sizes in px: the small widget is drawn at the face's design size, the large one larger.
    static final int SMALL_WIDGET_SIZE = 300;
    static final int LARGE_WIDGET_SIZE = 450;

    /**
     * The resource decoded and fitted inside a square of the given size, its aspect ratio kept.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resourceId, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        float scalar = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scalar), Math.round(bitmap.getHeight() * scalar), true);
    }

    /**
     * True when the time stored under key is more than interval ms ago (or was never stored).
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) > interval;
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isSmallWidgetActive", false) || sharedPrefs.getBoolean("isLargeWidgetActive", false);
    }

    /**
     * "Start" starts the refresh service; any other action stops it, unless a face is still active.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * "Start" starts the weather service, which fetches at once when fetchNow is true; any other
     * action stops it.
     */
    public static void weatherServiceAction(Context context, String action, boolean fetchNow) {
        Intent intent = new Intent(context, WeatherService.class).putExtra(WeatherService.EXTRA_FETCH_NOW, fetchNow);
        if (action.equals("Start")) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    /**
     * The repeating alarm that starts the weather service to fetch.
     */
    public static PendingIntent weatherAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).putExtra(WeatherService.EXTRA_FETCH_NOW, true);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(weatherAlarmIntent(context));
    }

    /**
     * Draws the face once for each active widget kind and puts it into every placed widget of
     * that kind.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidgets(context, ClockWidgetSmall.class, R.layout.widget_small, SMALL_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidgets(context, ClockWidgetLarge.class, R.layout.widget_large, LARGE_WIDGET_SIZE);
        }
    }

    private static void updateWidgets(Context context, Class<?> provider, int layout, int size) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        if (appWidgetIds.length == 0) {
            return;
        }
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        remoteViews.setImageViewBitmap(R.id.widgetImage, drawWatchFace.getWidgetBitmap());
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
