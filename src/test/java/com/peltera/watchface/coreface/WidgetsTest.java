/*
 * Places and removes the clock widgets through Phone and checks how the app reacts. It looks at
 * the active flags in CoreFace_Prefs, which services start or stop, whether a scheduled alarm
 * remains, and the drawn image, which assertFramedFace samples at two pixels. Services actually
 * run only where a test calls runStartedServices; otherwise their start requests are just read off
 * the queue.
 */
package com.peltera.watchface.coreface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;

import com.peltera.watchface.coreface.widgets.ClockWidgetLarge;
import com.peltera.watchface.coreface.widgets.ClockWidgetSmall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Phone.app().getSharedPreferences("CoreFace_Prefs", 0);
    }

    /** A face in its frame: the frame ring at the edge, the face's gradient inside it. */
    private static void assertFramedFace(Bitmap widget, int expectedSize) {
        assertEquals(expectedSize, widget.getWidth());
        int c = expectedSize / 2;
        // Centre column at 3 % of the height: (210, 12) for 420 px or (315, 18) for 630 px. That
        // pixel must be the frame ring colour.
        assertEquals(0xFFB0BEC5, widget.getPixel(c, expectedSize * 3 / 100));
        // 60 % of the way from the top edge to the centre (y = 126 for 420 px) lies inside the
        // face, whose gradient must be clearly more blue than red.
        int face = widget.getPixel(c, c * 6 / 10);
        assertTrue(Color.blue(face) > Color.red(face) + 20);
    }

    @Test
    public void placingSmallWidgetDrawsFaceAndStartsRefresh() throws Exception {
        int id = Phone.placeWidget(ClockWidgetSmall.class);
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertFalse(prefs.getBoolean("isLargeWidgetActive", false));
        List<String> started = Phone.startedServices();
        assertTrue(started.contains(".widgets.RefreshService"));
        // isWeatherSwitch is unset here, so no weather service is asked for.
        assertFalse(started.toString(), started.toString().contains("WeatherService"));
        // 420 px is the small widget's bitmap width in this xhdpi configuration; the large one
        // below is 630 px, 1.5 times as wide.
        assertFramedFace(Phone.widgetImage(id), 420);
    }

    @Test
    public void placingLargeWidgetDrawsLargerFaceAndStartsWeather() throws Exception {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int id = Phone.placeWidget(ClockWidgetLarge.class);
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        assertFalse(prefs.getBoolean("isSmallWidgetActive", false));
        List<String> started = Phone.startedServices();
        assertTrue(started.contains(".widgets.RefreshService"));
        // With the switch on and nothing fetched yet in this test, the service is started with
        // fetch-now true.
        assertTrue(started.toString(), started.contains(".weather.WeatherService true"));
        assertFramedFace(Phone.widgetImage(id), 630);
    }

    @Test
    public void weatherStopsOnlyWhenNoFaceIsActive() throws Exception {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        int small = Phone.placeWidget(ClockWidgetSmall.class);
        int large = Phone.placeWidget(ClockWidgetLarge.class);
        Phone.runStartedServices();
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // With the large widget still placed, removing the small one stops no service and keeps
        // the alarm.
        Phone.removeLastWidget(ClockWidgetSmall.class, small);
        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        assertNull(shadowOf(Phone.app()).getNextStoppedService());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Removing the last face stops both services and leaves no alarm. The stopped-service
        // queue is drained into a list of short class names.
        Phone.removeLastWidget(ClockWidgetLarge.class, large);
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        List<String> stopped = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(Phone.app()).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getShortClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(".widgets.RefreshService") && stopped.contains(".weather.WeatherService"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void batteryChangeIsStoredAndRedrawn() throws Exception {
        prefs.edit().putBoolean("isPhoneSwitch", true).commit();
        int id = Phone.placeWidget(ClockWidgetSmall.class);
        Phone.runStartedServices();
        Bitmap before = Phone.widgetImage(id);
        // A plain broadcast, not a sticky one: level 21 of scale 50 is 42 %, which must be stored
        // as "42%" and change the drawn image.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Runs whatever services the broadcast asked to start before the stored level and the new
        // image are read.
        Phone.runStartedServices();
        assertEquals("42%", prefs.getString("phoneBattery", null));
        assertFalse(before.sameAs(Phone.widgetImage(id)));
    }
}
