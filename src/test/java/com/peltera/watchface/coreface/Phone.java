package com.peltera.watchface.coreface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.peltera.watchface.coreface.weather.WeatherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the phone does around the app under Robolectric: the home screen placing and removing
 * widgets, the system running the services the app asked for, a surface for the wallpaper.
 */
public class Phone {
    private static int nextWidgetId = 1;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background work may take a while). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Binds a widget id and sends the provider its enable (first of its kind) and update broadcasts. */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider) throws ReflectiveOperationException {
        ComponentName component = new ComponentName(app(), provider);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        int id = nextWidgetId++;
        boolean first = manager.getAppWidgetIds(component).length == 0;
        manager.bindAppWidgetIdIfAllowed(id, component);
        if (first) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** The home screen removes the last widget of a provider: deleted, then disabled. */
    public static void removeLastWidget(Class<? extends AppWidgetProvider> provider, int id) throws ReflectiveOperationException {
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /**
     * A broadcast to that provider alone, as Android sends it: a new receiver instance each time.
     * (Robolectric's sendBroadcast would also hand an explicit APPWIDGET_UPDATE to the other provider.)
     */
    private static void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) throws ReflectiveOperationException {
        intent.setComponent(new ComponentName(app(), provider));
        provider.getDeclaredConstructor().newInstance().onReceive(app(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates (once) and starts each service the app asked for since the last call. */
    public static void runStartedServices() throws ReflectiveOperationException {
        if (servicesApp != app()) {
            services.clear();
            servicesApp = app();
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type, intent).create());
            }
            services.get(type).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The services the app asked to start since the last call; the weather service with its fetch-now flag. */
    public static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName()
                    + (intent.hasExtra(WeatherService.EXTRA_FETCH_NOW) ? " " + intent.getBooleanExtra(WeatherService.EXTRA_FETCH_NOW, false) : ""));
        }
        return started;
    }

    public static Bitmap widgetImage(int id) {
        ImageView image = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.widgetImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    public static File save(Bitmap bitmap, String name) throws IOException {
        return save(bitmap, new File("target/screens", name));
    }

    /** The bitmap as a PNG file, its folder made if missing. */
    public static File save(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A wallpaper surface that draws into a bitmap. */
    public static class BitmapSurfaceHolder implements SurfaceHolder {
        final Bitmap bitmap;

        public BitmapSurfaceHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
