/*
 * Widget provider for the small clock widget, the same as the large one except that it keeps its
 * own "isSmallWidgetActive" flag in "CoreFace_Prefs". On enable it sets the flag, passes "Start"
 * to the refresh service, starts weather only if "isWeatherSwitch" is on, and redraws every
 * widget. On disable it clears the flag and, when Utils.isFaceActive returns false, stops the
 * weather service and cancels its alarm. Each callback re-fetches the static preferences and
 * editor itself, so they hold whatever the latest callback set.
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

public class ClockWidgetSmall extends AppWidgetProvider {
    static final String UPDATE_TIME = "com.peltera.watchface.coreface.WIDGET_UPDATE";
    private PelteraData pelteraData;
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "CoreFace_Prefs";

    @Override
    public void onEnabled(Context context)
    {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Committed synchronously so Utils.updateWidgets, called at the end, reads the new value.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // The WeatherService.INTERVAL window is 45 minutes from "weatherLastChecked". Only the
            // boolean handed to the weather service depends on it.
            if( Utils.timeToCheck( pelteraData, "weatherLastChecked", WeatherService.INTERVAL) )
                Utils.weatherServiceAction(context,"Start",true);
            else
                Utils.weatherServiceAction(context,"Start",false);
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.d(TAG,"onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");
        // An empty action string is sent to the refresh service here, unlike the "Start" sent on
        // enable.
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Weather stays running while Utils.isFaceActive reports true; only when it is false are
        // the service and alarm shut down.
        if (!Utils.isFaceActive(sharedPrefs)) {
            // The timeToCheck result against "weatherLastChecked" is passed along even on stop.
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
            // Each update marks the widget active again; onDisabled is the only place that sets
            // false.
            prefEditor.putBoolean("isSmallWidgetActive", true).commit();
            Utils.updateWidgets(context, sharedPrefs);
    }
}
