/*
 * Widget provider for the large clock widget, which records in the "CoreFace_Prefs" preferences
 * whether the widget is placed and drives the app's background services through Utils. Enabling
 * sets "isLargeWidgetActive", passes "Start" to the refresh service, starts the weather service
 * only when "isWeatherSwitch" is on, then redraws all widgets. Updates only re-set the flag and
 * redraw. Disabling clears the flag and stops weather work only when Utils.isFaceActive returns
 * false. The static preferences and editor are fetched again in every callback, so no callback
 * relies on another having run first.
 */
package com.peltera.watchface.coreface.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.coreface.utils.PelteraData;
import com.peltera.watchface.coreface.utils.Utils;
import com.peltera.watchface.coreface.weather.WeatherService;

public class ClockWidgetLarge extends AppWidgetProvider {
    static final String UPDATE_TIME = "com.peltera.watchface.coreface.WIDGET_UPDATE";
    private PelteraData pelteraData;
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "CoreFace_Prefs";

    @Override
    public void onEnabled(Context context)
    {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is already stored when Utils.updateWidgets
        // reads these preferences below.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG,"isWeatherSwitch");
            // WeatherService.INTERVAL is 45 minutes. The timeToCheck result against
            // "weatherLastChecked" becomes the flag passed when starting the weather service.
            if( Utils.timeToCheck( pelteraData, "weatherLastChecked", WeatherService.INTERVAL) )
                Utils.weatherServiceAction(context,"Start",true);
            else
                Utils.weatherServiceAction(context,"Start",false);
        }
        // Redrawing comes last, after the flag and the service starts are in place.
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.d(TAG,"onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is cleared before Utils.isFaceActive is consulted, so that check sees the
        // widget as gone.
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        if (!Utils.isFaceActive(sharedPrefs)) {
            // The stop request carries the same timeToCheck result for "weatherLastChecked" that
            // the start path computes.
            Utils.weatherServiceAction(context.getApplicationContext(),"Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", WeatherService.INTERVAL));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.d(TAG,"onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is written as true on every update, not only in onEnabled; only onDisabled sets
        // it false.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
