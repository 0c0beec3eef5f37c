/*
 * Starts the weather server from stubs/openweathermap as a separate Java process and points the
 * app at it. Then, in turn, it drives MainActivity, both widgets and the wallpaper engine, saving
 * a PNG of each. Preferences, the location and the battery level are set before the step that
 * reads them. Each wait runs the main looper until a visible result appears, such as the face
 * drawable or a weather timestamp. The one server process serves every step and is killed in the
 * finally block.
 */
package com.peltera.watchface.coreface;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;

import com.peltera.watchface.coreface.utils.PelteraData;
import com.peltera.watchface.coreface.wallpaper.WatchWallpaperService;
import com.peltera.watchface.coreface.weather.WeatherService;
import com.peltera.watchface.coreface.widgets.ClockWidgetLarge;
import com.peltera.watchface.coreface.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app started as a phone would, under Robolectric: its screen, one small and one large widget
 * with the weather from the stand-in server in stubs/, and the live wallpaper. Each screen is
 * written to target/screens/. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Uses the running JVM's java launcher in single-file source mode. The argument 0 makes
        // the server bind a free port, and stderr is merged into stdout so one reader sees
        // everything.
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/openweathermap/OpenWeatherMapStandIn.java", "0").redirectErrorStream(true).start();
        try {
            // Blocks until the server's first line, e.g. "listening on port 51234"; stripping
            // every non-digit below turns that into "51234" for the server URL.
            String listening = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            System.out.println("weather stand-in: " + listening);
            Context app = Phone.app();
            // What the settings screen and the watch would have written, and the phone's place.
            app.getSharedPreferences("CoreFace_Prefs", 0).edit()
                    .putString(WeatherService.SERVER_SETTING, "http://127.0.0.1:" + listening.replaceAll("\\D", ""))
                    .putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true)
                    .putBoolean("isWatchSwitch", true).putString("watchBattery", "76%")
                    .putBoolean("isStepSwitch", true).putInt("stepsTotal", 8421).commit();
            // Robolectric denies dangerous permissions until they are granted, so location access
            // is allowed before the last known GPS fix is set.
            shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location london = new Location(LocationManager.GPS_PROVIDER);
            london.setLatitude(51.5);
            london.setLongitude(-0.12);
            london.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, london);

            // The launcher opens the app's screen.
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            ImageView face = activity.get().findViewById(R.id.watchImage);
            // Idles the main looper for up to 20 s until the face image has a drawable, failing
            // with "timed out" otherwise.
            Phone.waitFor(() -> face.getDrawable() != null);
            View screen = activity.get().getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            System.out.println(Phone.save(shot, "main.png").getPath());
            activity.pause().stop().destroy();

            // The home screen places the widgets; the system runs the services they start.
            int small = Phone.placeWidget(ClockWidgetSmall.class);
            int large = Phone.placeWidget(ClockWidgetLarge.class);
            Phone.runStartedServices();
            PelteraData data = new PelteraData(app, "data", "PLACEHOLDER_DATA_KEY");
            // A nonzero weatherLastChecked means a fetch from the local server has been stored.
            Phone.waitFor(() -> data.getLong("weatherLastChecked", 0) != 0);
            // Sticky, so a receiver registered afterwards still receives it; level 85 of scale 100
            // is 85 %. The second runStartedServices runs whatever this broadcast asked to start,
            // before the widget images are read.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
            Phone.runStartedServices();
            System.out.println(Phone.save(Phone.widgetImage(small), "widget_small.png").getPath());
            System.out.println(Phone.save(Phone.widgetImage(large), "widget_large.png").getPath());

            // The live wallpaper on a phone-sized surface.
            WallpaperService.Engine engine = Robolectric.setupService(WatchWallpaperService.class).onCreateEngine();
            // 720 x 1280 px is the configured 360 x 640 dp screen at xhdpi's factor of 2.
            Bitmap wallpaper = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            Phone.BitmapSurfaceHolder holder = new Phone.BitmapSurfaceHolder(wallpaper);
            engine.onCreate(holder);
            engine.onSurfaceCreated(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, wallpaper.getWidth(), wallpaper.getHeight());
            // The engine calls follow the system's order: create, surface created, size, then
            // visible. The bitmap is saved right after visibility turns on, without idling the
            // looper.
            engine.onVisibilityChanged(true);
            System.out.println(Phone.save(wallpaper, "wallpaper.png").getPath());
            engine.onVisibilityChanged(false);
            engine.onDestroy();
        } finally {
            // Runs even when a step throws, so the server process does not outlive the test.
            standIn.destroy();
        }
    }
}
