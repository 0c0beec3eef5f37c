/*
 * Runs WeatherService against an HttpServer on a free local port. The server answers every weather
 * request with one fixed JSON body, records each query string, and replies with a status each test
 * can set. setUp points the app's server setting at it, opens the stored data and grants location.
 * giveLocation sets a Paris fix, and fetchNow starts the service with fetch-now on. The tests
 * check what a fetch stores and schedules, that failures store nothing, and when a placed widget
 * asks for an immediate fetch.
 */
package com.peltera.watchface.coreface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peltera.watchface.coreface.utils.PelteraData;
import com.peltera.watchface.coreface.watchface.DrawWatchFace;
import com.peltera.watchface.coreface.weather.WeatherService;
import com.peltera.watchface.coreface.widgets.ClockWidgetLarge;
import com.peltera.watchface.coreface.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Read on each request; JUnit builds a new instance per test, so it starts at 200 in every
     * test.
     */
    private int status = 200;
    private SharedPreferences prefs;
    private PelteraData data;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // Condition id 502 and a temperature of 70.4, whatever units were asked for.
            byte[] body = "{\"weather\":[{\"id\":502}],\"main\":{\"temp\":70.4}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        prefs = Phone.app().getSharedPreferences("CoreFace_Prefs", 0);
        prefs.edit().putString(WeatherService.SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        data = new PelteraData(Phone.app(), "data", "PLACEHOLDER_DATA_KEY");
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void giveLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void fetchNow() {
        Robolectric.buildService(WeatherService.class, new Intent().putExtra(WeatherService.EXTRA_FETCH_NOW, true))
                .create().startCommand(0, 1);
    }

    private String drawnTemp(boolean celsius) {
        prefs.edit().putBoolean("isCelciusRadio", celsius).commit();
        // Draws a 300 px widget face, then reads the temperature text the drawing stored under
        // "temp".
        new DrawWatchFace(Phone.app(), null, true, 300).createWatchWidget();
        return prefs.getString("temp", null);
    }

    @Test
    public void fetchStoresWeatherAndFaceShowsIt() throws Exception {
        giveLocation();
        long start = System.currentTimeMillis();
        fetchNow();
        Phone.waitFor(() -> data.getLong("weatherLastChecked", 0) != 0);
        // The service asks in Fahrenheit whatever the Celsius setting is; the coordinates come
        // from giveLocation.
        assertEquals("lat=48.85&lon=2.35&units=imperial&appid=", queries.get(0));
        // Condition 502 is stored as the service's own code 12, and 70.4 is stored as the int 70.
        assertEquals(12, data.getInt("weatherCondition", -1));
        assertEquals(70, data.getInt("currentTemp", 0));
        assertTrue(data.getLong("weatherLastChecked", 0) >= start);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 2 700 000 ms is a 45-minute repeat, and the first trigger comes at least 45 minutes
        // after the fetch started.
        assertEquals(2700000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= start + 2700000);

        // A stored 70 °F becomes (70 - 32) * 5 / 9 = 21.1, drawn as "21°"; in Fahrenheit it is
        // drawn unchanged.
        assertEquals("21°", drawnTemp(true));
        assertEquals("70°", drawnTemp(false));
    }

    @Test
    public void failedRequestOrNoLocationStoresNothing() throws Exception {
        fetchNow();
        // With no last known location, no request is sent at all.
        assertTrue(queries.isEmpty());

        giveLocation();
        status = 500;
        fetchNow();
        Phone.waitFor(() -> queries.size() == 1);
        // Gives the service 200 ms and a looper idle to handle the 500 reply, then checks that
        // neither the timestamp nor the condition was written.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, data.getLong("weatherLastChecked", 0));
        assertEquals(-1, data.getInt("weatherCondition", -1));
    }

    @Test
    public void placedWidgetFetchesOnlyAfterFortyFiveMinutes() throws Exception {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        // 40 minutes old is under the 45-minute limit, so the widget starts the weather service
        // without fetch-now. Each startedServices call drains the queue, so the second list holds
        // only the second placement's starts.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 40 * 60000);
        Phone.placeWidget(ClockWidgetSmall.class);
        List<String> started = Phone.startedServices();
        assertTrue(started.toString(), started.contains(".weather.WeatherService false") && !started.contains(".weather.WeatherService true"));

        // 50 minutes old is over the limit, so fetch-now is true.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 50 * 60000);
        Phone.placeWidget(ClockWidgetLarge.class);
        started = Phone.startedServices();
        assertTrue(started.toString(), started.contains(".weather.WeatherService true") && !started.contains(".weather.WeatherService false"));
    }
}
