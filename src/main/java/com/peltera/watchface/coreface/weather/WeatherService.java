/*
 * Each start does two things. When fetchNow is set, it reads the newest last known location,
 * builds the current-weather URL from the server and key settings, and hands it to FetchTask.
 * FetchTask downloads and parses on a pool thread, then stores the result and redraws the widgets
 * back on the main thread. Every start also reschedules the repeating RTC alarm, whose intent
 * carries fetchNow=true, so later fetches come from that alarm. An RTC alarm does not wake the
 * device, so a due alarm waits until the device is awake.
 */
package com.peltera.watchface.coreface.weather;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.coreface.utils.PelteraData;
import com.peltera.watchface.coreface.utils.Utils;
import com.peltera.watchface.coreface.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the current weather at the phone's last known location from OpenWeatherMap, stores
 * "currentTemp" (Fahrenheit), "weatherCondition" and "weatherLastChecked" in PelteraData and
 * redraws the widgets; an alarm starts it again every 45 minutes.
 */
public class WeatherService extends Service {
    /**
     * This is a boolean extra. When it is absent or false, the start only reschedules the alarm.
     */
    public static final String EXTRA_FETCH_NOW = "fetchNow";
    // The server and the API key are settings in CoreFace_Prefs; no key ships with the app.
    public static final String SERVER_SETTING = "weatherServerUrl";
    public static final String API_KEY_SETTING = "weatherApiKey";
    static final String DEFAULT_SERVER = "https://api.openweathermap.org";
    /**
     * 45 min * 60 s * 1000 ms = 2700000 ms.
     */
    public static final long INTERVAL = 2700000;
    private static final String TAG = "WeatherService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the "data" prefs file that the face and widgets read. PelteraData's constructor
        // does not use the third argument.
        PelteraData pelteraData = new PelteraData(this, "data", "PLACEHOLDER_DATA_KEY");
        // The system restarts a sticky service with a null intent, and that case counts as no
        // fetch.
        boolean fetchNow = intent != null && intent.getBooleanExtra(EXTRA_FETCH_NOW, false);
        // Without a fetch, the alarm below is timed from weatherLastChecked. A value never stored
        // gives 0 + 2700000, a time long past, so the alarm fires at once and starts a fetch.
        if (fetchNow) {
            fetchWeather(pelteraData);
        }
        // The next fetch is 45 minutes after this one, or after the last check when none is made now.
        long lastFetch = fetchNow ? System.currentTimeMillis() : pelteraData.getLong("weatherLastChecked", 0);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, lastFetch + INTERVAL, INTERVAL, Utils.weatherAlarmIntent(this));
        return START_STICKY;
    }

    private void fetchWeather(PelteraData pelteraData) {
        Location location = lastKnownLocation();
        // With no location, no request is made and weatherLastChecked keeps its old value, so the
        // stored weather stays as it was.
        if (location == null) {
            Log.d(TAG, "no location");
            return;
        }
        SharedPreferences sharedPrefs = getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // units=imperial makes temp Fahrenheit, the unit stored as currentTemp. The path starts
        // with "/", so the server setting should end without one.
        String url = sharedPrefs.getString(SERVER_SETTING, DEFAULT_SERVER) + "/data/2.5/weather?lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude() + "&units=imperial&appid=" + sharedPrefs.getString(API_KEY_SETTING, "");
        // The task keeps the application context rather than the service, so it can still redraw
        // after the service stops. THREAD_POOL_EXECUTOR runs it beside other AsyncTasks instead of
        // queuing it behind them.
        new FetchTask(getApplicationContext(), pelteraData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The newest last known location of any enabled provider, or null when there is none or the
     * location permission is not granted.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers. A provider with no fix returns null
            // and is skipped, and among the rest the latest fix by time wins.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from any provider ends the loop, and whatever best was found
            // before it is still returned.
            Log.d(TAG, "no location permission");
        }
        return best;
    }

    /**
     * Asks the server off the main thread; gives {condition, temperature} or null on any failure.
     */
    private static class FetchTask extends AsyncTask<String, Void, int[]> {
        private final Context context;
        private final PelteraData pelteraData;

        FetchTask(Context context, PelteraData pelteraData) {
            this.context = context;
            this.pelteraData = pelteraData;
        }

        @Override
        protected int[] doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // A stalled server ends as a SocketTimeoutException, an IOException, after 15 s,
                // rather than holding the pool thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "weather request failed: " + connection.getResponseCode());
                    return null;
                }
                String body;
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // "\\A" matches only at the start of input, so next() returns the whole body
                    // as a single token.
                    body = scanner.useDelimiter("\\A").next();
                }
                JSONObject weather = new JSONObject(body);
                // Only the first entry of the weather array counts. Its id becomes the face's
                // condition code; for example, 500 gives 11.
                int condition = ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                // temp arrives as a decimal: 71.6 rounds to 72, and 71.4 to 71.
                int temperature = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                return new int[]{condition, temperature};
            } catch (IOException | JSONException e) {
                Log.d(TAG, "weather request failed", e);
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            // On failure nothing is stored, so the face keeps the last reading until the next
            // alarm tries again.
            if (result == null) {
                return;
            }
            pelteraData.putInt("weatherCondition", result[0]);
            pelteraData.putInt("currentTemp", result[1]);
            // This is the time the result arrived. A later start without fetchNow counts the next
            // alarm from it.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            Utils.updateWidgets(context, context.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
