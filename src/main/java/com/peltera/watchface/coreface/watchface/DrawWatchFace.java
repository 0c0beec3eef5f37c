/*
 * Renders a round watch face into an off-screen square bitmap: a gradient or black background, six
 * complication slots (digital time, vertical date, watch and phone battery, weather, steps) and a
 * mask that trims the result to the face outline. Setup runs through createWatch (on a thread
 * pool, then a self-rescheduling Handler loop) or through createWatchWidget (synchronous). Both
 * call setupEverything, scaleAllImages and setPaintTextSizes in that order, because each step
 * reads fields the one before it fills. Switches and colors are read from shared preferences while
 * drawing, and colors reach the paints only through setupOptions. Each frame ends in an ImageView,
 * a framed widget bitmap or a live wallpaper canvas.
 */
package com.peltera.watchface.coreface.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.coreface.R;
import com.peltera.watchface.coreface.utils.DateFormatter;
import com.peltera.watchface.coreface.utils.PelteraData;
import com.peltera.watchface.coreface.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";

    /**
     * Set to now by digitalTimeReceiver after it clears the fields to the new zone.
     */
    protected Time time;
    /**
     * Face center in pixels; scaleAllImages sets both to screenSize / 2. drawTicks, the background
     * circle and the divider lines all measure from here.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * When true, onDraw refreshes the weather, frame image, colors and time zones on every call
     * and composes widgetBitmap instead of updating imageView. The seconds text is hidden, and
     * SetupTask creates no Handler loop.
     */
    private boolean isWidget;
    /**
     * Set by resetEverything. When true, onDraw leaves imageView alone, because the caller draws
     * palletBitmap itself through setLiveWallpaper(Canvas, float).
     */
    private boolean isLiveWallpaper = false;
    private boolean isRound;
    private Paint backgroundPaint;
    private Paint backgroundBitmapPaint;
    private Paint backgroundColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint tickPaint;
    private Paint batteryPercentPaint;
    private Paint dateBitmapPaint;
    private Paint canvasMaskPaint;
    /**
     * Drawing target for every frame, wrapped by canvas. It is screenSize by screenSize, so every
     * layout fraction below is relative to that square.
     */
    private Bitmap palletBitmap;
    private Paint watchBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Paint stepTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherTextPaint;
    private Paint weatherBitmapPaint;
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint secondsOutterTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorHighlightTintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint stepBitmapPaint;
    private Paint colorLed1TintBitmapPaint;
    private Paint colorLed2TintBitmapPaint;
    private Paint colorLed3TintBitmapPaint;
    private Paint colorLed4TintBitmapPaint;
    private Paint colorLed5TintBitmapPaint;
    private Paint colorLed6TintBitmapPaint;
    private Paint colorGlowTintBitmapPaint;
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;

    private Bitmap stepCounterBitmap;
    private long digital_mInteractiveUpdateRateMs = 1000L;

    private int screenMode;

    private Context context;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;

    /**
     * Only used in setImageScale to measure the mask resource, and recycled right after that, so
     * it must not be drawn.
     */
    private Bitmap backgroundBitmap;
    /**
     * Accumulates negative rotation through setBackgroundRotateDegree and is kept above -360.
     */
    private int backgroundRotateDegree;

    private boolean digitalMute;
    private boolean digital_mLowBitAmbient;

    private Calendar digitalCalendar;
    private Date date;


    private Calendar analogCalendar;

    /**
     * Set by drawBackground on each frame. It is true only when outline mode is active in the
     * ambient or always-ambient state. drawThirdPartyComp reads it to hide the ranged track and to
     * gray out small images.
     */
    private boolean drawAmbient;
    /**
     * False while scaleAllImages or setWeather rebuild bitmaps. While it is false, onDraw paints a
     * plain circle instead of the face.
     */
    private boolean drawClock;

    private PelteraData pelteraData;

    /**
     * Maps a loop index to a complication id. It is filled from COMPLICATION_IDS, so index and id
     * are equal for the six slots.
     */
    private SparseArray<Integer> compIdArray;
    /**
     * Per-slot layout in pixels, keyed by complication id and filled by scaleAllImages from
     * fractions of the screen size.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    /**
     * Per-slot text paints keyed by id. setupEverything puts the same Paint into all three arrays
     * for an id, while compIconPaintArray gets its entries only from setupOptions.
     */
    private SparseArray<Paint> compRangePaintArray;
    private SparseArray<Paint> compShortTextPaintArray;
    private SparseArray<Paint> compLongTextPaintArray;
    private SparseArray<Paint> compIconPaintArray;

    /**
     * Last formatted date line. setDateStrings keeps the old value when the formatter yields null.
     */
    private String dateString1;
    private String dateString2;
    private boolean isAbrev = false;
    /**
     * Passed to DateFormatter together with isAbrev; only the first returned line is used.
     */
    private int dateLines = 1;

    private PutDataRequest requestToSend;

    private String steps;
    private int stepsTotal = 0;

    static final String DIGITAL_COLON_STRING = ":";
    static final int DIGITAL_MUTE_ALPHA = 255;
    static final int DIGITAL_NORMAL_ALPHA = 255;

    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;

    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    /**
     * Becomes true in onVisibilityChanged. Until then onDraw skips the background and the
     * complications.
     */
    private boolean isWatchfaceReady = false;

    private int wallpaperTintColor;
    private int background1Color;
    private int background2Color;
    private int highlight1Color;
    private int highlight2Color;
    private int highlightColor;
    private int glow1Color;
    private int glow2Color;
    private int secondsColor;
    private int minutesColor;
    private int hoursColor;
    private int textColor;
    private int text1Color;
    private int text2Color;
    private int numbersColor;
    private int ambientColor;

    /**
     * Stored by setupOptions under LED1_COLOR to LED6_COLOR and fed in this order to the hour
     * gradient in resetDigitalGradient.
     */
    private int led1Color;
    private int led2Color;
    private int led3Color;
    private int led4Color;
    private int led5Color;
    private int led6Color;
    private int glowColor;

    private final String SHARED_PREF_NAME = "CoreFace_Prefs";

    /**
     * Device frame image chosen by setupWidgetImage. It is drawn over palletBitmap in widget and
     * wallpaper output.
     */
    private Bitmap emptyWatch;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    /**
     * Rebuilt by onDraw in widget mode at 1.4 times screenSize and handed out by getWidgetBitmap.
     */
    private Bitmap widgetBitmap;

    /**
     * Canvas over palletBitmap; every draw method works through it.
     */
    private Canvas canvas;

    private Typeface LIGHT_TYPEFACE;
    private Typeface BOLD_TYPEFACE;
    private Typeface BOOK_TYPEFACE;


    private String digital_mAmString;
    private String digital_mPmString;
    private Paint datePaint;
    private Paint date2Paint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalBitmapPaint;
    private Paint mHandCenterPaintBitmap;

    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;
    private boolean stepsRequested;

    private ImageView imageView;
    /**
     * Mask scaled by scale. Drawn with canvasMaskPaint (DST_IN), it keeps face pixels only where
     * the mask is opaque.
     */
    private Bitmap canvasMaskBitmap;
    private int messageIncrement = 0;
    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    private RemoteViews remoteViews;
    private Handler mHandler;

    /**
     * Redraws the face and posts itself again through start, giving one frame per delay.
     * endWatchRefresh removes it.
     */
    private Runnable refreshWatchRunnable;
    /**
     * Last date, digital and step strings for which a paint size was fitted, so resizing reruns
     * only when the text changes. resetEverything clears them to force a refit.
     */
    private String tempDate = "";
    private String tempDigital = "";
    private String tempStep = "";
    private int weatherCondition;
    private int tempInCelcius;
    private int tempInFahrenheit;
    /**
     * Text shown by the weather slot. setTemp replaces it with the stored reading plus a degree
     * sign.
     */
    private String currentTemp = "-°";

    /**
     * Ratio of screenWidth to the mask resource width, computed in setImageScale. scaleImage
     * multiplies both sides of a bitmap by it.
     */
    private float scale;

    /**
     * Ids of the six drawn slots, in drawing order, and each value equals its index.
     * setupEverything and setColor loop over it. The THIRD ids below are not in it, so no paints
     * or layout exist for them here.
     */
    public static final int[] COMPLICATION_IDS = {
            0, 1, 2, 3, 4, 5
    };

    // Complication ids.
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;

    public static final int COMPLICATION_WATCH_THIRD = 6;
    public static final int COMPLICATION_PHONE_THIRD = 7;
    public static final int COMPLICATION_DIGITAL_THIRD = 8;

    /**
     * Option ids for setupOptions; each selects the paints that a color is applied to. The values
     * 19 and 20 are unused, so they match no branch.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int WALLPAPER_TINT_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;

    public static final int GRAYSCALE_GLOW_COLOR = 18;

    public static final int LED1_COLOR = 21;
    public static final int LED2_COLOR = 22;
    public static final int LED3_COLOR = 23;
    public static final int LED4_COLOR = 24;
    public static final int LED5_COLOR = 25;
    public static final int LED6_COLOR = 26;

    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Values of the screenMode preference, which defaults to OUTLINE_MODE. FULL_COLOR_MODE has no
     * branch of its own and falls into the else paths, which apply the full theme.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private final int GLOW_MODE = 3;

    /**
     * Side of the square pallet in pixels. It is also the base for every stroke, blur and dash
     * width, through the factor screenSize / 300.
     */
    private int screenSize;

    /**
     * Both equal screenSize once scaleAllImages runs. They stay 0 before that, so text sizes set
     * earlier would come out as 0.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Reacts to time zone and locale changes. Calendars that follow the device zone are reset to
     * it, while calendars tied to a chosen zone keep that zone. The date formats are rebuilt so
     * they pick up a new locale.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // Time.clear with a zone id sets that zone and clears the fields, so setToNow then
            // fills them in the new zone.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };

    /**
     * Only stores the arguments; no drawing state exists until createWatch or createWatchWidget
     * runs setup. screenSize fixes the pallet size for the life of the object.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds the face on the calling thread and draws one frame, with no refresh loop. Being
     * synchronized, it cannot run at the same time as another synchronized method on this object.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);
        // If the phone battery text is still at its default, the refresh service is asked to
        // start.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // commit writes synchronously, so readers of drawWatchfaceSetup see true as soon as this
        // returns. setupEverything set it to false at the start.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Runs setup in a SetupTask on the shared thread pool, so font loading and bitmap decoding
     * stay off the calling thread. Drawing starts in onPostExecute.
     */
    public synchronized void createWatch() {
        SetupTask task = new SetupTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Schedules the next frame: 80 ms for a face exactly 300 pixels wide, 20 ms for any other
     * width. Does nothing before the Handler exists.
     */
    public void start() {
        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }
    }

    /**
     * The background half does the heavy setup. onPostExecute runs on the main thread, so the
     * Handler created there posts to that thread's looper.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            // Only the non-widget path gets a Handler and a self-rescheduling runnable. Each run
            // draws once and posts the next run through start.
            if (!isWidget) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        start();
                    }
                };
            }
            // Time zones are applied here because the calendars exist only after setupEverything
            // has run.
            setTimeZones();
            onDraw();
            // Calling the runnable directly draws once more and starts the delayed chain.
            refreshWatchRunnable.run();
        }
    }

    /**
     * Builds every Paint, the pallet bitmap and its canvas, loads three fonts from assets and
     * reads the saved theme colors. It sets no layout, so scaleAllImages must follow. Many paints
     * get their stroke width through setStrokeThickness, so screenSize must already be set.
     */
    private void setupEverything() {

        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Init PelteraData
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // Marks setup as in progress. The flag returns to true only after createWatchWidget or
        // SetupTask finishes.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        LIGHT_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-XLight.ttf");
        BOLD_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Bold.ttf");
        BOOK_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Book.ttf");

        // Each setup call replaces palletBitmap and canvas with a fresh screenSize square.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientColorTintPaint, 3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientCircleCenterPaint, 3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        setStrokeThickness(tickPaint, 2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        analogCalendar = Calendar.getInstance();
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = createTextPaint(resources.getColor(R.color.white), BOOK_TYPEFACE);
        datePaint.setTextAlign(Paint.Align.CENTER);
        date2Paint = createTextPaint(resources.getColor(R.color.white), LIGHT_TYPEFACE);
        date2Paint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint = createTextPaint(resources.getColor(R.color.white), BOLD_TYPEFACE);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.white), BOOK_TYPEFACE);
        digitalMinutePaint.setTextAlign(Paint.Align.CENTER);
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), LIGHT_TYPEFACE);
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), BOOK_TYPEFACE);
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // This one filter object is shared by the watch, digital, phone and weather bitmap paints
        // until setupOptions or setColor gives them new filters.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(porterDuffColorFilter);

        digitalBitmapPaint = new Paint();
        digitalBitmapPaint.setColor(resources.getColor(R.color.white));
        digitalBitmapPaint.setFilterBitmap(true);
        digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
        digitalBitmapPaint.setColorFilter(porterDuffColorFilter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(porterDuffColorFilter);
        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(porterDuffColorFilter);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        // The blur radii set directly here are fixed pixel values and are not scaled to
        // screenSize, unlike those set through setPaintBlur.
        colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(secondsOutterTintBitmapPaint, 17);
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setAntiAlias(true);
        colorHighlightTintBitmapPaint.setFilterBitmap(true);
        colorHighlightTintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(colorHighlightTintBitmapPaint, 3);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setAntiAlias(true);
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorHighlight1TintBitmapPaint, 8);
        colorHighlight1TintBitmapPaint.setStyle(Paint.Style.STROKE);

        stepBitmapPaint = new Paint();
        stepBitmapPaint.setColor(resources.getColor(R.color.white));
        stepBitmapPaint.setAntiAlias(true);
        stepBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(stepBitmapPaint, 8);
        stepBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed1TintBitmapPaint = new Paint();
        colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed1TintBitmapPaint.setAntiAlias(true);
        colorLed1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed1TintBitmapPaint, 7);
        colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed2TintBitmapPaint = new Paint();
        colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed2TintBitmapPaint.setAntiAlias(true);
        colorLed2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed2TintBitmapPaint, 7);
        colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed3TintBitmapPaint = new Paint();
        colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed3TintBitmapPaint.setAntiAlias(true);
        colorLed3TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed3TintBitmapPaint, 7);
        colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed4TintBitmapPaint = new Paint();
        colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed4TintBitmapPaint.setAntiAlias(true);
        colorLed4TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed4TintBitmapPaint, 7);
        colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed5TintBitmapPaint = new Paint();
        colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed5TintBitmapPaint.setAntiAlias(true);
        colorLed5TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed5TintBitmapPaint, 7);
        colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed6TintBitmapPaint = new Paint();
        colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed6TintBitmapPaint.setAntiAlias(true);
        colorLed6TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed6TintBitmapPaint, 7);
        colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorGlowTintBitmapPaint = new Paint();
        colorGlowTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlowTintBitmapPaint.setAntiAlias(true);
        colorGlowTintBitmapPaint.setFilterBitmap(true);
        colorGlowTintBitmapPaint.setStyle(Paint.Style.FILL);

        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow1TintBitmapPaint, 6);

        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow2TintBitmapPaint, 6);

        batteryPercentPaint = new Paint();
        batteryPercentPaint.setColor(resources.getColor(R.color.white));
        batteryPercentPaint.setStyle(Paint.Style.STROKE);
        batteryPercentPaint.setFilterBitmap(true);
        setStrokeThickness(batteryPercentPaint, 7);
        // Dash and gap of 2 and 3 units, scaled like the stroke; on a 600-pixel face they become 4
        // and 6 pixels.
        setDashedStroke(batteryPercentPaint, 2, 3);

        dateBitmapPaint = new Paint();
        dateBitmapPaint.setStyle(Paint.Style.FILL);
        dateBitmapPaint.setColor(resources.getColor(R.color.white));
        dateBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps destination pixels only where the source has alpha, so drawing the mask
        // last cuts the face to the mask shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 turns an image gray. This paint draws small images in the ambient states
        // chosen in drawThirdPartyComp.
        ColorMatrix newCM = new ColorMatrix();
        newCM.setSaturation(0f);
        ColorMatrixColorFilter bwFilter = new ColorMatrixColorFilter(newCM);
        shortcutBWPaint.setColorFilter(bwFilter);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint, 4);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint, 4);

        compLongTextPaintArray = new SparseArray<Paint>(COMPLICATION_IDS.length);
        compRangePaintArray = new SparseArray<Paint>(COMPLICATION_IDS.length);
        compShortTextPaintArray = new SparseArray<Paint>(COMPLICATION_IDS.length);
        compIconPaintArray = new SparseArray<Paint>(COMPLICATION_IDS.length);
        compIdArray = new SparseArray<Integer>(COMPLICATION_IDS.length);

        // Index and id are the same for the six slots, because COMPLICATION_IDS holds 0 to 5 in
        // order.
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            compIdArray.put(i, COMPLICATION_IDS[i]);
        }

        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            Paint tempPaint;
            if (compIdArray.get(i) == COMPLICATION_DIGITAL) {
                tempPaint = createTextPaint(getResources().getColor(R.color.white), BOLD_TYPEFACE);
                tempPaint.setTextAlign(Paint.Align.CENTER);
            } else {
                tempPaint = createTextPaint(getResources().getColor(R.color.white));
                tempPaint.setTextAlign(Paint.Align.CENTER);
            }

            // The same Paint object goes into all three arrays for each id. Recoloring or resizing
            // it through one array therefore changes it in the other two. The digital slot gets the
            // bold face, all others the book face.
            compRangePaintArray.put(compIdArray.get(i), tempPaint);
            compShortTextPaintArray.put(compIdArray.get(i), tempPaint);
            compLongTextPaintArray.put(compIdArray.get(i), tempPaint);
        }

        // Only fills the color fields; the paints stay white until setThemeOptions runs from
        // scaleAllImages.
        setThemeColors();

        digitalCalendar = Calendar.getInstance();
        date = new Date();
        // The temperature text set here is a starting value; setWeather, called from
        // scaleAllImages, replaces it with the stored reading.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Scales a width given for a 300-pixel face to this face. Example: thickness 3 on a 450-pixel
     * face gives 450 / 300 * 3 = 4.5 pixels.
     */
    private void setStrokeThickness(Paint paint, float strokeThickness) {
        strokeThickness = ((float) screenSize / 300) * strokeThickness;
        paint.setStrokeWidth(strokeThickness);
    }

    /**
     * Dash pattern of x on and y off, both scaled by screenSize / 300, with phase 0.
     */
    private void setDashedStroke(Paint paint, float x, float y) {
        PathEffect pathEffect = new DashPathEffect(new float[]{x * ((float) screenSize / 300), y * ((float) screenSize / 300)}, 0);
        paint.setPathEffect(pathEffect);
    }

    /**
     * NORMAL blur spreads the shape both inward and outward. The amount is scaled by screenSize /
     * 300, and a zero or negative amount removes any mask filter.
     */
    private void setPaintBlur(Paint paint, float blurAmount) {
        if (blurAmount > 0) {
            blurAmount = ((float) screenSize / 300) * blurAmount;
            paint.setMaskFilter(new BlurMaskFilter(blurAmount, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(null);
        }
    }

    /**
     * SOLID blur keeps the shape solid and adds a halo outside it, which gives the glow. Example:
     * 10 on a 390-pixel face gives radius 13. A zero or negative amount removes the filter.
     */
    private void setPaintGlow(Paint paint, float blurAmount) {
        if (blurAmount > 0) {
            blurAmount = ((float) screenSize / 300) * blurAmount;
            paint.setMaskFilter(new BlurMaskFilter(blurAmount, BlurMaskFilter.Blur.SOLID));
        } else {
            paint.setMaskFilter(null);
        }
    }

    /**
     * Radial gradient centered at half of x and half of y, with color2 at the center fading to
     * color1 at radius size and mirrored beyond it. Example from setupOptions on a 300-pixel face:
     * center 150,150 and radius 180.
     */
    private void setBackgroundGradient(Paint paint, float x, float y, int size, int color1, int color2) {
        paint.setColor(color1);
        paint.setShader(new RadialGradient((x / 2), (y / 2), size, color2, color1, Shader.TileMode.MIRROR));
    }

    /**
     * Applies a linear gradient between the two points, using the first gradientQty colors of
     * colorArray (2 when the preference is unset). When isGradient is false nothing changes and
     * the existing shader stays.
     */
    private void setTextGradient(Paint paint, float x1, float y1, float x2, float y2, int[] colorArray, boolean isGradient) {
        if (isGradient) {
            int gradientChoice = sharedPrefs.getInt("gradientQty", 2);
            int[] gradientArray = new int[gradientChoice];
            for (int i = 0; i < gradientArray.length; i++) gradientArray[i] = colorArray[i];
            paint.setShader(new LinearGradient(x1, y1, x2, y2, gradientArray, null, Shader.TileMode.MIRROR));
        }
    }

    /**
     * Either turns the hour gradient off or sets it. It is off when the second glow switch is off,
     * or in outline mode with always-ambient on; the latter also stores the ambient color as LED1.
     * Otherwise a vertical gradient spans the hour text; with text size 60 and a slot center y of
     * 150 it runs from 127.8 to 172.8. It reads compYCenterArray, so it needs scaleAllImages to
     * have run.
     */
    public void resetDigitalGradient() {
        if (!sharedPrefs.getBoolean("isGlow2Switch", true) || (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                setupOptions(LED1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else {
                setupOptions(LED1_COLOR, led1Color);
            }
            digitalHourPaint.setShader(null);
        } else {
            setTextGradient(digitalHourPaint, 0, compYCenterArray.get(COMPLICATION_DIGITAL) + (digitalHourPaint.getTextSize() * 0.38F) - (digitalHourPaint.getTextSize() * 0.75F), 0, compYCenterArray.get(COMPLICATION_DIGITAL) + (digitalHourPaint.getTextSize() * 0.38F), new int[]{led1Color, led2Color, led3Color, led4Color, led5Color, led6Color}, true);
        }
    }

    /**
     * Raises each of red, green and blue by fraction of its own value, capped at 255, and keeps
     * alpha. Example: red 200 with fraction 0.5 gives 300, clamped to 255.
     */
    public int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Lowers each channel by fraction of its own value, not below 0, and keeps alpha. Example: 200
     * with fraction 0.25 gives 150.
     */
    public int darken(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The cast truncates: 101 with fraction 0.5 gives 50.5, stored as 50.
     */
    private int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0);
    }

    private int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Reads the saved picker colors, falling back to resource colors. Only the fields change, so
     * setupOptions must be called before the paints show them.
     */
    private void setThemeColors() {
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
        glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        text1Color = sharedPrefs.getInt("text1ColorPicker", getResources().getColor(R.color.text1));
        text2Color = sharedPrefs.getInt("text2ColorPicker", getResources().getColor(R.color.text2));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Routes one color to a fixed set of paints chosen by option id. Most bitmap paints get a
     * MULTIPLY filter, which tints while keeping shading; TEXT2_COLOR uses SRC_ATOP, which paints
     * every opaque pixel flat. Text and slot paints get setColor, and recoloring a slot through
     * one array recolors the other two because the Paint is shared. HIGHLIGHT1_COLOR,
     * BACKGROUND_COLOR and ids with no branch change nothing.
     */
    public void setupOptions(int selectedOption, int color) {
        if (selectedOption == BACKGROUND1_COLOR) {
            background1Color = color;
            // Each background option rebuilds the gradient using the other stored color, so
            // calling either one keeps the pair consistent.
            setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (screenWidth * 0.6F), color, background2Color);
        } else if (selectedOption == BACKGROUND2_COLOR) {
            background2Color = color;
            setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (screenWidth * 0.6F), background1Color, color);
        } else if (selectedOption == HIGHLIGHT_COLOR) {
            colorHighlightTintBitmapPaint.setColor(color);
        } else if (selectedOption == HIGHLIGHT1_COLOR) {
        } else if (selectedOption == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // stepBitmapPaint also gets a filter under TEXT2_COLOR; whichever call runs last
            // decides its tint.
            stepBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == GLOW1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
            watchBatteryTextPaint.setColor(color);
            watchBitmapPaint.setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            compRangePaintArray.get(COMPLICATION_WATCH).setColor(color);
            // The icon paint map gets entries only here and in the other slot branches. Until a
            // slot's option has been applied once, its lookup returns null, which
            // Canvas.drawBitmap accepts as a paint.
            compIconPaintArray.put(COMPLICATION_WATCH, watchBitmapPaint);
        } else if (selectedOption == GLOW2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
            phoneBatteryTextPaint.setColor(color);
            phoneBitmapPaint.setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
            compRangePaintArray.get(COMPLICATION_PHONE).setColor(color);
            compIconPaintArray.put(COMPLICATION_PHONE, phoneBitmapPaint);
        } else if (selectedOption == AMBIENT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // Also tints both glow paints and the hand paint; resetHandsFilter later drops the
            // hand tint by replacing that paint.
            ambientColorTintPaint.setColorFilter(filter);
            ambientCircleCenterPaint.setColorFilter(filter);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
            tickPaint.setColor(color);
            clockHandBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == BACKGROUND_COLOR) {
        } else if (selectedOption == GRAYSCALE_GLOW_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            backgroundBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == NUMBER_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == WALLPAPER_TINT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == SECONDS_COLOR) {
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);
        } else if (selectedOption == MINUTES_COLOR) {
            digitalMinutePaint.setColor(color);
        } else if (selectedOption == HOURS_COLOR) {
            digitalHourPaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
            digitalBitmapPaint.setColorFilter(filter);
        } else if (selectedOption == TEXT_COLOR) {//date
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(filter);
            datePaint.setColor(color);
            compLongTextPaintArray.get(COMPLICATION_DATE).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_DATE).setColor(color);
            compRangePaintArray.get(COMPLICATION_DATE).setColor(color);
            compIconPaintArray.put(COMPLICATION_DATE, dateBitmapPaint);
        } else if (selectedOption == TEXT1_COLOR) {//weather
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            weatherBitmapPaint.setColorFilter(filter);
            weatherTextPaint.setColor(color);
            compLongTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
            compRangePaintArray.get(COMPLICATION_WEATHER).setColor(color);
            compIconPaintArray.put(COMPLICATION_WEATHER, weatherBitmapPaint);
        } else if (selectedOption == TEXT2_COLOR) {//steps
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            stepBitmapPaint.setColorFilter(filter);
            stepTextPaint.setColor(color);
            compLongTextPaintArray.get(COMPLICATION_STEP).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_STEP).setColor(color);
            compRangePaintArray.get(COMPLICATION_STEP).setColor(color);
            compIconPaintArray.put(COMPLICATION_STEP, stepBitmapPaint);
        } else if (selectedOption == LED1_COLOR) {
            // The LED colors are only stored here; resetDigitalGradient turns them into the hour
            // gradient.
            led1Color = color;
        } else if (selectedOption == LED2_COLOR) {
            led2Color = color;
        } else if (selectedOption == LED3_COLOR) {
            led3Color = color;
        } else if (selectedOption == LED4_COLOR) {
            led4Color = color;
        } else if (selectedOption == LED5_COLOR) {
            led5Color = color;
        } else if (selectedOption == LED6_COLOR) {
            led6Color = color;
        } else if (selectedOption == GLOW_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlowTintBitmapPaint.setColorFilter(filter);
        }
    }

    /**
     * Replaces the hand paint with a fresh white one, dropping any color filter left by
     * AMBIENT_COLOR.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Applies the saved theme. The colors are reloaded first, so every setupOptions call below
     * uses current preference values. The grayscale glow tint is set to white, which leaves the
     * image unchanged under MULTIPLY, and the digit glow is removed.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(GLOW1_COLOR, glow1Color);
        setupOptions(GLOW2_COLOR, glow2Color);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setupOptions(TEXT2_COLOR, text2Color);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setGlowPaints(false);
    }

    /**
     * Fixed theme of black, dark grey, light grey and white. It does not reload preferences
     * because it uses no saved color.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.black));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
        setupOptions(GLOW1_COLOR, Color.WHITE);
        setupOptions(GLOW2_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(MINUTES_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(HOURS_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(TEXT_COLOR, Color.WHITE);
        setupOptions(TEXT1_COLOR, Color.WHITE);
        setupOptions(TEXT2_COLOR, Color.WHITE);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setGlowPaints(false);
    }

    /**
     * Grey theme with the digits in the saved ambient color. setThemeColors runs first so that
     * ambientColor is current, and the method ends by adding a glow to the digit paints.
     */
    private void setThemeOptionsGlow() {
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.black));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(SECONDS_COLOR, ambientColor);
        setupOptions(MINUTES_COLOR, ambientColor);
        setupOptions(HOURS_COLOR, ambientColor);
        setupOptions(TEXT_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.lightgrey));
        setGlowPaints(true);
    }

    /**
     * Glow radius 10 for hour, minute and seconds and 5 for AM/PM, scaled by screenSize / 300.
     * Passing false clears all four.
     */
    private void setGlowPaints(boolean isGlow) {
        if (isGlow) {
            setPaintGlow(digitalHourPaint, 10);
            setPaintGlow(digitalMinutePaint, 10);
            setPaintGlow(digitalSecondsPaint, 10);
            setPaintGlow(digitalAmPmPaint, 5);
        } else {
            setPaintGlow(digitalHourPaint, 0);
            setPaintGlow(digitalMinutePaint, 0);
            setPaintGlow(digitalSecondsPaint, 0);
            setPaintGlow(digitalAmPmPaint, 0);
        }
    }

    /**
     * Picks the color set for the current state. In ambient or always-ambient state, outline mode
     * paints text and icons in the ambient color; grayscale and glow modes apply their fixed
     * themes; other modes apply the full theme. Outside both states the full theme always applies.
     * Every path except outline resets the hand paint first.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // setColor runs first and puts SRC_ATOP filters on the icon paints. Some of the
                // setupOptions calls below then replace those with MULTIPLY filters in the same
                // color.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(HIGHLIGHT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(HIGHLIGHT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * The book face is the default for text paints.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, BOOK_TYPEFACE);
    }

    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets base text sizes, given for a 300-pixel face. Example: date size 30 on a 450-pixel face
     * becomes 45. It reads screenWidth, so it must run after scaleAllImages.
     */
    public void setPaintTextSizes() {
        isRound = true;

        resetTextPaint(datePaint, 30);
        resetTextPaint(date2Paint, 15);
        resetTextPaint(digitalHourPaint, 60);
        resetTextPaint(digitalMinutePaint, 60);
        resetTextPaint(digitalSecondsPaint, 60);
        resetTextPaint(digitalAmPmPaint, 16);
        resetTextPaint(watchBatteryTextPaint, 15);
        resetTextPaint(phoneBatteryTextPaint, 15);
        resetTextPaint(weatherTextPaint, 20);
        resetTextPaint(stepTextPaint, 15);
    }

    /**
     * Holds this object's lock, like createWatchWidget and createWatch, so a size change cannot
     * run while a synchronous setup is in progress on another thread.
     */
    private synchronized void resetTextPaint(Paint paint, int desiredSize) {
        paint.setTextSize(desiredSize * ((float) screenWidth / 300));
    }

    /**
     * Paints every text paint and the four icon paints in one flat color. The SRC_ATOP filter
     * replaces the color of every opaque icon pixel, unlike the MULTIPLY tints of setupOptions.
     * Each slot Paint is set three times, once through each array, because the arrays share it.
     */
    public void setColor(int newColor) {
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            compRangePaintArray.get(compIdArray.get(i)).setColor(newColor);
            compShortTextPaintArray.get(compIdArray.get(i)).setColor(newColor);
            compLongTextPaintArray.get(compIdArray.get(i)).setColor(newColor);
        }
        digitalHourPaint.setColor(newColor);
        digitalMinutePaint.setColor(newColor);
        digitalAmPmPaint.setColor(newColor);
        digitalSecondsPaint.setColor(newColor);
        datePaint.setColor(newColor);
        date2Paint.setColor(newColor);
        batteryPercentPaint.setColor(newColor);
        watchBatteryTextPaint.setColor(newColor);
        phoneBatteryTextPaint.setColor(newColor);
        weatherTextPaint.setColor(newColor);
        stepTextPaint.setColor(newColor);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        digitalBitmapPaint.setColorFilter(filter);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
    }

    /**
     * Zero-pads to at least two digits: 7 gives 07, and 123 stays 123.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM is 0 and Calendar.PM is 1; any value other than AM gives the PM text.
     */
    private String getAmPmString(int amPm) {
        return ((amPm == Calendar.AM) ? digital_mAmString : digital_mPmString);
    }

    /**
     * Lays out the fixed square: the center, the scale from the mask, and each slot's center,
     * width and height as fractions of the side. Example on a 300-pixel face: the digital slot is
     * centered at x 153.2, y 150. It then applies the theme and ambient colors, loads the frame in
     * widget mode and scales the icons to their slot heights. drawClock stays false meanwhile, so
     * onDraw shows a plain circle.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;

        mCenterX = screenSize / 2F;
        mCenterY = screenSize / 2F;

        // The scale must be known before canvasMaskBitmap is scaled further down.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        compXCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<Float>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<Float>(COMPLICATION_IDS.length);

        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * (0.5108021F));
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * (0.31334332F));
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * (0.13605697F));
        compXCenterArray.put(COMPLICATION_PHONE, screenWidth * (0.13605697F));
        compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * (0.82008994F));
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * (0.82008994F));

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * (0.5F));
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * (0.5F));
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * (0.3853898F));
        compYCenterArray.put(COMPLICATION_PHONE, screenHeight * (0.6146102F));
        compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * (0.6382009F));
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * (0.3617991F));

        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * (0.27586207F));
        compWidthArray.put(COMPLICATION_DATE, screenWidth * (0.76311845F));
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * (0.18590705F));
        compWidthArray.put(COMPLICATION_PHONE, screenWidth * (0.18590705F));
        compWidthArray.put(COMPLICATION_WEATHER, screenWidth * (0.22863568F));
        compWidthArray.put(COMPLICATION_STEP, screenWidth * (0.22863568F));

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * (0.7541229F));
        compHeightArray.put(COMPLICATION_DATE, screenHeight * (0.05397301F));
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * (0.064467765F));
        compHeightArray.put(COMPLICATION_PHONE, screenHeight * (0.064467765F));
        compHeightArray.put(COMPLICATION_WEATHER, screenHeight * (0.08545727F));
        compHeightArray.put(COMPLICATION_STEP, screenHeight * (0.08545727F));

        // The colors are applied after the layout because the background options read screenWidth.
        // setAmbientScreenColors then overrides them for the ambient states.
        setThemeOptions();
        setAmbientScreenColors();

        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }
        // Each icon is fitted into a square of its slot height, keeping its aspect ratio.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(COMPLICATION_WATCH), true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(COMPLICATION_PHONE), true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP), true);

        // setWeather reads compHeightArray, so it must follow the layout above. It also sets
        // drawClock true, which the last line repeats.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        drawClock = true;
    }

    /**
     * Decodes the resource only to read its width, then recycles it. Example: a 400-pixel-wide
     * mask on a 300-pixel face gives scale 0.75.
     */
    private void setImageScale(Resources res, int resource) {
        Log.d(TAG, "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(res, resource);
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With isRecycle true, only images wider than size + 1 are scaled by scale, and others come
     * back unchanged. With false, the image is always scaled by scale, even when that enlarges it.
     * size is used only in the first test.
     */
    private Bitmap scaleImage(Bitmap image, int size, boolean isRecycle) {
        if (isRecycle) {
            return image.getWidth() > size + 1 ? Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true) : image;
        } else {
            return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
        }
    }

    /**
     * Frees the bitmaps and rebuilds synchronously through the widget path so the frame image gets
     * loaded, then switches to live wallpaper output. Clearing the cached strings forces the date
     * and step text to be refitted on the next frame.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempDate = "";
        tempDigital = "";
        tempStep = "";
    }

    /**
     * Cycles a counter through 0 to 4: 3 becomes 4, and 4 becomes 0.
     */
    private int updateLongTextRefresh(int intRefresh) {
        if (intRefresh <= 3) {
            intRefresh++;
        } else {
            intRefresh = 0;
        }
        return intRefresh;
    }

    /**
     * Returns the smaller side; when the sides are equal, width is returned.
     */
    private int smaller(int width, int height) {
        if (width > height) {
            return height;
        } else {
            return width;
        }
    }

    /**
     * Draws the current pallet and the device frame centered on one point of a wallpaper canvas.
     * Horizontally, screenPosition is used only when wallpaperSize is 0; otherwise the canvas
     * center is used. Vertically, placement 2 (the default) puts the frame's top 2.5% below the
     * canvas top, 3 puts its bottom at 66% of the height, and any other value puts its bottom 14%
     * above the canvas bottom. Example: height 2000, frame 600, placement 2 gives center y 350.
     * emptyWatch must be loaded.
     */
    public void setLiveWallpaper(Canvas canvas, float screenPosition) {
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    screenPosition = canvas.getWidth() / 2;
                }
                float verticalPosition = 0;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    verticalPosition += (canvas.getHeight() * 0.025F) + (emptyWatch.getHeight() / 2);
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    verticalPosition += (canvas.getHeight() * 0.66F) - (emptyWatch.getHeight() / 2);
                } else {
                    verticalPosition += (canvas.getHeight() - (canvas.getHeight() * 0.14F)) - (emptyWatch.getHeight() / 2);
                }
                canvas.drawBitmap(palletBitmap, screenPosition - (palletBitmap.getWidth() / 2), verticalPosition - (palletBitmap.getHeight() / 2), backgroundPaint);

                canvas.drawBitmap(emptyWatch, screenPosition - (emptyWatch.getWidth() / 2), verticalPosition - (emptyWatch.getHeight() / 2), backgroundPaint);

            } catch (OutOfMemoryError e) {
                // When memory runs out, all bitmaps are freed and the face is rebuilt through the
                // same sequence resetEverything uses.
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the composed widget image unchanged when the display's shorter side is larger than
     * it; otherwise scales it to a square of that side. Example: a 1080 by 1920 display and a
     * 1400-pixel bitmap give 1080 by 1080. Returns null on failure. widgetBitmap exists only after
     * a widget-mode onDraw.
     */
    public Bitmap getWidgetBitmap() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int x = size.x;
        int y = size.y;
        if (smaller(x, y) > widgetBitmap.getWidth()) return widgetBitmap;
        else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(x, y), smaller(x, y), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /* Widget backgrounds */
    public void setupWidgetImage(int widgetChoice) {
        // Loads the frame chosen by the widgetImage preference at 1.48 times screenSize. A value
        // outside 0 to 7 leaves the previous frame in place. In widget mode onDraw calls this on
        // every frame.
        switch (widgetChoice) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48F);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48F);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48F);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48F);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48F);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48F);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48F);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48F);
                break;
            default:
                break;
        }

    }

    /**
     * Scales to exactly width by height, ignoring aspect ratio, and returns null instead of
     * throwing on failure.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws 12 ticks, one every 30 degrees, from innerTickRadius out to the face edge. Using sin
     * for x and -cos for y puts tick 0 straight up at 12 o'clock and advances clockwise. Example:
     * a 400-pixel face has center 200, so ticks run from radius 150 to 200. Faces of 300 pixels or
     * less get 10-pixel ticks.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius = 0;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }
        float outerTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and delivers it. In widget mode it first refreshes
     * weather, frame, colors and zones. When drawClock is set and the face is ready, it draws the
     * background and then, if drawComps allows, the complications. While drawClock is false, a
     * filled circle in backgroundPaint is drawn instead. The mask is drawn last, so it trims
     * everything beneath it.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }
        if (drawClock) {
            setTime();
            if (isWatchfaceReady) {
                drawBackground(canvas);
                // Despite its name, drawDigital draws all six complications and the dividers, not
                // only the digital slot.
                if (drawComps()) {
                    drawDigital(canvas);
                }
            }
        } else {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }
        try {
            // canvasMaskBitmap is null until scaleAllImages has finished; the exception is caught
            // so an early frame still completes.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // A new bitmap 1.4 times larger is made on every frame. The pallet and then the frame
            // are each centered on it, so the frame is drawn over the face.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
            Canvas secondCanvas = new Canvas(widgetBitmap);
            secondCanvas.drawBitmap(palletBitmap, (secondCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2), (secondCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundPaint);
            secondCanvas.drawBitmap(emptyWatch, (secondCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2), (secondCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundPaint);
        } else if (!isLiveWallpaper) {
            // Live wallpaper output skips the view, because the wallpaper draws palletBitmap
            // itself.
            if (imageView != null) imageView.setImageBitmap(palletBitmap);
        }
    }

    /**
     * Outline mode in the ambient or always-ambient state gives a black background and sets
     * drawAmbient; every other case draws the normal background.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }

        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    private void drawNumbers(Canvas canvas) {
    }

    private void backgroundAmbient(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
    }

    /**
     * With isBackgroundSwitch on, the radial gradient is drawn as a circle of half the canvas
     * width; with it off, the background is plain black.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        if (sharedPrefs.getBoolean("isBackgroundSwitch", true)) {
            canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
        } else {
            canvas.drawColor(Color.BLACK);
        }
    }

    /**
     * Loads a PNG saved for a slot from the app's private icons folder. The file name starts with
     * the part of SHARED_PREF_NAME before its first underscore, followed by the slot name. If the
     * file is missing, decodeFile returns null. An id outside the six leaves imageFile null, and
     * the caught exception also yields null.
     */
    private Bitmap getIcon(int id) {
        Bitmap bitmap = null;
        File iconDirectory = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        String[] prefNameParts = SHARED_PREF_NAME.split("_");
        File imageFile = null;
        switch (id) {
            case COMPLICATION_WATCH:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_WATCH_icon" + ".png");
                break;
            case COMPLICATION_PHONE:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_PHONE_icon" + ".png");
                break;
            case COMPLICATION_DATE:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_DATE_icon" + ".png");
                break;
            case COMPLICATION_DIGITAL:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_DIGITAL_icon" + ".png");
                break;
            case COMPLICATION_WEATHER:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_WEATHER_icon" + ".png");
                break;
            case COMPLICATION_STEP:
                imageFile = new File(iconDirectory + "/" + prefNameParts[0] + "_COMPLICATION_STEP_icon" + ".png");
                break;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void drawCompBackground(Canvas canvas, int id, float centerX, float centerY) {
    }

    /**
     * Fits the bitmap inside a desiredSize square, keeping its aspect ratio. Example: 200 by 100
     * into 50 gives scalar 0.25 and a 50 by 25 result. If the bitmap is null or scaling fails, the
     * input is returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float desiredSize, boolean filter) {
        try {
            float scalar = Math.min(desiredSize / bitmap.getWidth(), desiredSize / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scalar), Math.round(scalar * bitmap.getHeight()), filter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns a window of at most maxLetters characters starting at currentCharacter; text no
     * longer than maxLetters is returned whole. Example: a 13-character text with window 5 and
     * start 10 gives characters 10 to 12. A start past the end makes substring throw, and then the
     * full text is returned.
     */
    private String getTickerText(String text, int currentCharacter, int maxLetters) {
        if (text.length() > maxLetters) {
            try {
                int newLength = text.length();
                int temp = currentCharacter + maxLetters;
                if (temp < newLength) {
                    newLength = temp;
                }
                return text.substring(currentCharacter, newLength);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return text;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return text;
            } catch (Exception e) {
                e.printStackTrace();
                return text;
            }

        } else {
            return text;
        }
    }

    /**
     * Moves the window start one character only when count is 0, wrapping to 0 after the last
     * character. Any other count keeps the start, so the text scrolls once per full count cycle.
     */
    private int setStartCharacter(String text, int currentCharacter, int count) {
        if (count == 0) {
            if (currentCharacter < text.length() - 1) {
                currentCharacter++;
            } else {
                currentCharacter = 0;
            }
        }
        return currentCharacter;
    }

    /**
     * Lowers the text size one pixel at a time until the text fits desiredWidth, and leaves the
     * paint at that size. It never enlarges, so callers reset the size first. Example: if text at
     * size 30 measures 120 against a width of 100, sizes 29, 28 and so on are tried until the
     * measured width is at most 100.
     */
    private float resizePaintTextSize(String text, float desiredWidth, Paint paint) {
        boolean isSet = false;
        float textSize = paint.getTextSize();
        while (!isSet) {
            if (paint.measureText(text) > desiredWidth) {
                textSize--;
                paint.setTextSize(textSize);
            } else {
                isSet = true;
            }
        }
        return textSize;
    }

    /**
     * Draws one slot at its layout position. Each slot has a built-in renderer guarded by its own
     * switch. For the watch, phone, weather and step slots, the third-party flag hands drawing to
     * drawThirdPartyComp with that slot's data string from preferences; for the date and digital
     * slots, the flag means nothing is drawn.
     */
    private void drawComplications(int id, Canvas canvas) {

        // Center coordinates of the complication.
        float complicationWidth = compWidthArray.get(id);
        float complicationHeight = compHeightArray.get(id);
        float centerX = compXCenterArray.get(id);
        float centerY = compYCenterArray.get(id);
        // The watch and phone slots move to the vertical middle when the watch slot has neither
        // switch on, or when the phone slot has neither on. Because && binds tighter than ||, each
        // pair is tested on its own. The remaining visible slot then sits centered in its column.
        if ((id == COMPLICATION_WATCH || id == COMPLICATION_PHONE) && (!sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompWatch", false) || !sharedPrefs.getBoolean("isPhoneSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompPhone", false))) {
            centerY = mCenterY;
        }
        if ((id == COMPLICATION_WEATHER || id == COMPLICATION_STEP) && (!sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompWeather", false) || !sharedPrefs.getBoolean("isStepSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompStep", false))) {
            centerY = mCenterY;
        }
        switch (id) {
            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        drawCompBackground(canvas, id, centerX, centerY);
                        // The text baseline sits 1.2 text heights below the center. The icon sits
                        // above the center, with its bottom 10% of its own height above it.
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), centerX, centerY + (watchBatteryTextPaint.getTextSize() * 1.2F), watchBatteryTextPaint);
                        // Draw Icon
                        canvas.drawBitmap(watchIconBitmap, centerX - (watchIconBitmap.getWidth() / 2), centerY - (watchIconBitmap.getHeight() * 1.10F), watchBitmapPaint);
                    }
                } else {
                    drawThirdPartyComp(canvas, COMPLICATION_WATCH, sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_"), centerX, centerY);
                }
                break;
            case COMPLICATION_PHONE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        drawCompBackground(canvas, id, centerX, centerY);
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), centerX, centerY + (phoneBatteryTextPaint.getTextSize() * 1.2F), phoneBatteryTextPaint);
                        // Draw Icon
                        canvas.drawBitmap(phoneIconBitmap, centerX - (phoneIconBitmap.getWidth() / 2), centerY - (phoneIconBitmap.getHeight() * 1.10F), phoneBitmapPaint);
                    }
                } else {
                    drawThirdPartyComp(canvas, COMPLICATION_PHONE, sharedPrefs.getString("COMPLICATION_PHONE_DATA", "").split("_"), centerX, centerY);
                }
                break;
            case COMPLICATION_DATE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false) && sharedPrefs.getBoolean("isDateSwitch", true)) {
                    setDateStrings();
                    // Resizing runs only when the date text changed. The paint is reset to 30
                    // first because resizePaintTextSize only shrinks.
                    if (!dateString1.equals(tempDate)) {
                        resetTextPaint(datePaint, 30);
                        resizePaintTextSize(dateString1, complicationWidth, datePaint);
                        tempDate = dateString1;
                    }
                    canvas.save();
                    // The date is drawn turned 90 degrees about the slot center, so the width it
                    // is fitted to runs down the screen.
                    canvas.rotate(90F, centerX, centerY);
                    canvas.drawText(dateString1, centerX, centerY + (datePaint.getTextSize() * 0.25F), datePaint);
                    canvas.restore();
                }
                break;
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false) && sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                    // The digital slot reads the clock itself through digitalCalendar, so its own
                    // time zone applies independently of the analog calendar.
                    long now = System.currentTimeMillis();
                    digitalCalendar.setTimeInMillis(now);
                    date.setTime(now);
                    String minuteString = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                    String secondString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                    String hourString;
                    if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                    } else {
                        int currentHour = digitalCalendar.get(Calendar.HOUR);
                        // In 12-hour mode Calendar.HOUR 0 is shown as 12, without a leading zero;
                        // 24-hour mode is zero-padded.
                        hourString = String.valueOf((currentHour != 0) ? currentHour : 12);
                    }
                    // Hour, minute, seconds and AM/PM are stacked by fixed fractions of the
                    // height. On a 300-pixel face with center 150, the baselines are at about
                    // 84.1, 178.0, 264.3 and 289.0.
                    canvas.drawText(hourString, centerX, centerY - (screenHeight * 0.21951275F), digitalHourPaint);
                    canvas.drawText(minuteString, centerX, centerY + (screenHeight * 0.09349325F), digitalMinutePaint);
                    // Seconds are left out in ambient mode and in widget output.
                    if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                        canvas.drawText(secondString, centerX, centerY + (screenHeight * 0.38109446F), digitalSecondsPaint);
                    }
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), centerX, centerY + (screenHeight * 0.4634183F), digitalAmPmPaint);
                    }
                }
                break;
            case COMPLICATION_WEATHER:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, id, centerX, centerY);
                        canvas.drawText(currentTemp, centerX, centerY + (weatherTextPaint.getTextSize() * 1.2F), weatherTextPaint);
                        // Draw Icon
                        canvas.drawBitmap(weatherIconBitmap, centerX - (weatherIconBitmap.getWidth() / 2), centerY - (weatherIconBitmap.getHeight() * 1.10F), weatherBitmapPaint);
                    }
                } else {
                    drawThirdPartyComp(canvas, COMPLICATION_WEATHER, sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_"), centerX, centerY);
                }
                break;
            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        drawCompBackground(canvas, id, centerX, centerY);
                        // Format the step total
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // The total is grouped by the default locale, so 12345 becomes 12,345 in
                        // English locales.
                        String stepFormat = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        // Shrink the text only when it changed
                        if (!stepFormat.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 20);
                            // The text is fitted to the slot width minus the icon width, starting
                            // from size 20.
                            resizePaintTextSize(stepFormat, complicationWidth - (stepCounterBitmap.getWidth()), stepTextPaint);
                            tempStep = stepFormat;
                        }
                        canvas.drawText(stepFormat, centerX, centerY + (stepTextPaint.getTextSize() * 1.2F), stepTextPaint);
                        // Draw Icon
                        canvas.drawBitmap(stepCounterBitmap, centerX - (stepCounterBitmap.getWidth() / 2), centerY - (stepCounterBitmap.getHeight() * 1.10F), stepBitmapPaint);
                    }
                } else {
                    drawThirdPartyComp(canvas, COMPLICATION_STEP, sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_"), centerX, centerY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws complication data supplied from outside as fields split on underscores. Arrays with
     * fewer than 7 fields keep every default, which matches no branch, so nothing is drawn. The
     * first matching case wins: a full icon, a small image, wrapped long text, a ranged arc with
     * text, then plain short text. Field 1 serves both as the type tag and as the short text.
     */
    private void drawThirdPartyComp(Canvas canvas, int id, String[] compDataArray, float centerX, float centerY) {
        // Text is fitted into 80% of the slot width.
        float complicationWidth = compWidthArray.get(id) * 0.8F;
        float complicationHeight = compHeightArray.get(id);
        // Data layout: icon, text/type, title, value, min, max, long text
        String iconType = "";
        boolean icon = false;
        boolean longText = false;
        String shortText = "";
        String longTitle = "";
        float rangeValue = -1;
        float rangeMax = -1;
        float rangeMinTemp = -1;

        if (compDataArray.length >= 7) {
            iconType = compDataArray[1];
            icon = Boolean.parseBoolean(compDataArray[0]);
            longText = Boolean.parseBoolean(compDataArray[6]);
            shortText = compDataArray[1];
            longTitle = compDataArray[2];
            rangeValue = Float.parseFloat(compDataArray[3]);
            rangeMinTemp = Float.parseFloat(compDataArray[4]);
            rangeMax = Float.parseFloat(compDataArray[5]);

            // A minimum of exactly -1 means "no minimum" and skips the shift. Otherwise the
            // maximum and the value are moved so the range starts at zero. For example, min -20,
            // value 10 and max 40 give 30 of 60, and min 10, value 60 and max 110 give 50 of 100.
            if (rangeMinTemp != -1) {
                if (rangeMinTemp < 0) {
                    rangeMax += (rangeMinTemp * -1);
                    rangeValue += (rangeMinTemp * -1);
                } else {
                    rangeMax -= rangeMinTemp;
                    rangeValue -= rangeMinTemp;
                }
                // A value below the minimum becomes 0, so the value arc has zero sweep.
                if (rangeValue < 0) {
                    rangeValue += (rangeValue * -1);
                }
            }
        }

        Bitmap iconBitmap = null;
        if (icon) {
            iconBitmap = getIcon(id);
        }
        // Icons for slots other than weather and step are fitted into twice the slot height;
        // weather and step icons are drawn at the size of the loaded file.
        if (iconType.equals("TYPE-ICON") && iconBitmap != null) {
            drawCompBackground(canvas, id, centerX, centerY);
            if (iconBitmap != null) {
                if (id != COMPLICATION_WEATHER && id != COMPLICATION_STEP)
                    iconBitmap = scaleBitmap(iconBitmap, complicationHeight * 2, true);
                canvas.drawBitmap(iconBitmap, centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() / 2), compIconPaintArray.get(id));
            }
        } else if (iconType.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
            drawCompBackground(canvas, id, centerX, centerY);
            if (iconBitmap != null) {
                float compWidth = compWidthArray.get(id);
                // A title field of "1" fits the image to the full slot width; any other title fits
                // it to 75% of the width.
                if (longTitle.equals("1")) {
                    iconBitmap = scaleBitmap(iconBitmap, compWidth, true);
                } else {
                    iconBitmap = scaleBitmap(iconBitmap, compWidth * 0.75F, true);
                }
                // Small images are drawn gray in the outline ambient state, and in grayscale mode
                // with always-ambient on.
                if (drawAmbient || (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
                    canvas.drawBitmap(iconBitmap, centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() / 2), shortcutBWPaint);
                } else {
                    canvas.drawBitmap(iconBitmap, centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() / 2), shortcutPaint);
                }
            }
        } else if (longText) {
            drawCompBackground(canvas, id, centerX, centerY);
            if (shortText.length() >= 1) {
                // For non-empty text setLongText returns exactly three entries, so the get calls
                // below stay in range.
                ArrayList<String> wordArray = setLongText(shortText, 9);
                if (iconBitmap != null) {
                    Bitmap scaledIcon = scaleBitmap(iconBitmap, complicationHeight, true);
                    canvas.drawBitmap(scaledIcon, centerX - (scaledIcon.getWidth() / 2), centerY - (scaledIcon.getHeight() * 1.20F), compIconPaintArray.get(id));
                    // These comparisons test identity. They match the empty entries because
                    // setLongText adds the literal empty string, which Java interns as one
                    // instance.
                    if (wordArray.get(1) != "") {
                        resetTextPaint(compLongTextPaintArray.get(id), 15);
                        // Each line shrinks the same paint in turn, so the final size fits the
                        // widest line and all lines are drawn at that size.
                        resizePaintTextSize(wordArray.get(0), complicationWidth, compLongTextPaintArray.get(id));
                        resizePaintTextSize(wordArray.get(1), complicationWidth, compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(0), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 0.4F), compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(1), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 1.4F), compLongTextPaintArray.get(id));
                    } else {
                        resetTextPaint(compLongTextPaintArray.get(id), 15);
                        resizePaintTextSize(wordArray.get(0), complicationWidth, compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(0), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 0.30F), compLongTextPaintArray.get(id));
                    }
                } else {
                    if (wordArray.get(2) != "") {
                        resetTextPaint(compLongTextPaintArray.get(id), 15);
                        resizePaintTextSize(wordArray.get(0), complicationWidth, compLongTextPaintArray.get(id));
                        resizePaintTextSize(wordArray.get(1), complicationWidth, compLongTextPaintArray.get(id));
                        resizePaintTextSize(wordArray.get(2), complicationWidth, compLongTextPaintArray.get(id));

                        canvas.drawText(wordArray.get(0), centerX, centerY - (compLongTextPaintArray.get(id).getTextSize() * 0.50F), compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(1), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 0.30F), compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(2), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 1.30F), compLongTextPaintArray.get(id));
                    } else if (wordArray.get(1) != "") {
                        resetTextPaint(compLongTextPaintArray.get(id), 15);
                        resizePaintTextSize(wordArray.get(0), complicationWidth, compLongTextPaintArray.get(id));
                        resizePaintTextSize(wordArray.get(1), complicationWidth, compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(0), centerX, centerY - (compLongTextPaintArray.get(id).getTextSize() * 0.2F), compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(1), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 0.90F), compLongTextPaintArray.get(id));
                    } else {
                        resetTextPaint(compLongTextPaintArray.get(id), 15);
                        resizePaintTextSize(wordArray.get(0), complicationWidth, compLongTextPaintArray.get(id));
                        canvas.drawText(wordArray.get(0), centerX, centerY + (compLongTextPaintArray.get(id).getTextSize() * 0.30F), compLongTextPaintArray.get(id));
                    }
                }
            }
        } else if (rangeValue != -1) {
            drawCompBackground(canvas, id, centerX, centerY);
            // The float drawArc overload used here needs API level 21, so older devices get only
            // the text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A full range covers 340 degrees; for example, 30 of 60 gives a sweep of 170. The
                // arc starts at -80 degrees, 10 degrees clockwise of 12 o'clock, so the full track
                // ends at 260 and leaves a 20-degree gap centered on the top.
                float sweepAngle = (340 / rangeMax) * rangeValue;
                float arcSize = complicationHeight;
                // Non-digital slots use a radius of 45% of the reduced width; the digital slot
                // uses 75% of its height.
                if (id != COMPLICATION_DIGITAL) {
                    arcSize = complicationWidth * 0.45F;
                } else {
                    arcSize *= 0.75F;
                }
                // The grey full track is hidden in the outline ambient state, so only the value
                // arc remains.
                if (!drawAmbient)
                    canvas.drawArc(centerX - arcSize, centerY - arcSize, centerX + arcSize, centerY + arcSize, -80, 340, false, compRangedValue1Paint);
                canvas.drawArc(centerX - arcSize, centerY - arcSize, centerX + arcSize, centerY + arcSize, -80, sweepAngle, false, compRangedValue2Paint);
            }

            // The icon is loaded from file again here, replacing the one loaded earlier.
            if (icon) {
                iconBitmap = getIcon(id);
            }
            // With an icon, the icon sits above the center and the short text below it. Without
            // one, the short text sits above and the title below. Text is fitted to 60% of the
            // reduced width.
            if (iconBitmap != null) {
                iconBitmap = scaleBitmap(iconBitmap, complicationHeight * 0.80F, true);
                resetTextPaint(compRangePaintArray.get(id), 15);
                resizePaintTextSize(shortText, complicationWidth * 0.60F, compRangePaintArray.get(id));
                canvas.drawBitmap(iconBitmap, centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() * 1.0F), compIconPaintArray.get(id));
                canvas.drawText(shortText, centerX, centerY + (compRangePaintArray.get(id).getTextSize() * 1.0F), compRangePaintArray.get(id));
            } else {
                resetTextPaint(compRangePaintArray.get(id), 15);
                resizePaintTextSize(shortText, complicationWidth * 0.60F, compRangePaintArray.get(id));
                canvas.drawText(shortText, centerX, centerY - (compRangePaintArray.get(id).getTextSize() * 0.3F), compRangePaintArray.get(id));

                resetTextPaint(compRangePaintArray.get(id), 15);
                resizePaintTextSize(longTitle, complicationWidth * 0.60F, compRangePaintArray.get(id));
                canvas.drawText(longTitle, centerX, centerY + (compRangePaintArray.get(id).getTextSize() * 0.9F), compRangePaintArray.get(id));
            }

        } else if (shortText.length() >= 1) {
            // Plain text case, reached only when the data is not an image, not long text and not
            // ranged, and the short text is not empty.
            drawCompBackground(canvas, id, centerX, centerY);
            if (icon) {
                iconBitmap = getIcon(id);
            }
            if (iconBitmap != null) {
                iconBitmap = scaleBitmap(iconBitmap, complicationHeight, true);
                resetTextPaint(compShortTextPaintArray.get(id), 15);
                resizePaintTextSize(shortText, complicationWidth, compShortTextPaintArray.get(id));
                canvas.drawBitmap(iconBitmap, centerX - (iconBitmap.getWidth() / 2), centerY - (iconBitmap.getHeight() * 1.0F), compIconPaintArray.get(id));
                canvas.drawText(shortText, centerX, centerY + (compShortTextPaintArray.get(id).getTextSize() * 1.0F), compShortTextPaintArray.get(id));
            } else {
                resetTextPaint(compShortTextPaintArray.get(id), 15);
                resizePaintTextSize(shortText, complicationWidth, compShortTextPaintArray.get(id));
                // The title is fitted after the short text on the same paint, so both lines share
                // the smaller size.
                resizePaintTextSize(longTitle, complicationWidth, compShortTextPaintArray.get(id));
                canvas.drawText(shortText, centerX, centerY - (compShortTextPaintArray.get(id).getTextSize() * 0.3F), compShortTextPaintArray.get(id));
                canvas.drawText(longTitle, centerX, centerY + (compShortTextPaintArray.get(id).getTextSize() * 0.9F), compShortTextPaintArray.get(id));
            }
        }
    }

    /**
     * Splits the text on spaces and packs words greedily into three lines. Each line always takes
     * its first remaining word, even one longer than maxNumber. Later words join only while line
     * length plus word length stays within maxNumber, without counting the joining space, and once
     * one word misses, no later word joins that line. Example with 9: "Partly cloudy later today"
     * gives "Partly", "cloudy", "later", and "today" is dropped. Empty text gives an empty list.
     */
    private ArrayList<String> setLongText(String longText, int maxNumber){
        /**
         * returns 3 strings
         */
        ArrayList<String> tempArray = new ArrayList<>(Arrays.asList(longText.split(" ")));
        ArrayList<String> wordArray = new ArrayList<>();
        if (longText.length() >= 1) {
            for (int i = 0; i < 3; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList<Integer> tempIntegerArray = new ArrayList<>();
                boolean add = true;
                if (tempArray.size() >= 1) {
                    for (int j = 0; j < tempArray.size(); j++) {
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(tempArray.get(j));
                            tempIntegerArray.add(j);
                        } else {
                            if ((stringBuilder.length() + tempArray.get(j).length()) <= maxNumber) {
                                if (add) {
                                    stringBuilder.append(" ");
                                    stringBuilder.append(tempArray.get(j));
                                    tempIntegerArray.add(j);
                                }
                            } else {
                                add = false;
                            }
                        }
                    }

                    if (tempIntegerArray.size() >= 1) {
                        // Indices are removed from the highest down, so earlier removals do not
                        // shift the positions still to be removed.
                        Collections.reverse(tempIntegerArray);
                        for (Integer integer : tempIntegerArray) {
                            tempArray.remove((int) integer);
                        }
                    }
                }

                if (stringBuilder.length() >= 1) {
                    wordArray.add(stringBuilder.toString());
                } else {
                    wordArray.add("");
                }
            }
        }

        return wordArray;
    }

    /**
     * Complications are skipped only in ambient mode with isDrawCompsSwitch off.
     */
    private boolean drawComps() {
        return (!sharedPrefs.getBoolean("inAmbientMode", false)) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draws the six slots in id order. It then draws a highlight divider across the middle of each
     * side column when both of that column's slots are enabled, natively or through third-party
     * data. Example on a 300-pixel face: the left divider spans 30 pixels each side of x 40.8, and
     * the right one 39 pixels each side of x 246.
     */
    private void drawDigital(Canvas canvas) {
        for (int id : COMPLICATION_IDS) {
            drawComplications(id, canvas);
        }
        if ((sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) && (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompPhone", false))) {
            canvas.drawLine(compXCenterArray.get(COMPLICATION_WATCH) - (screenHeight * 0.10F), mCenterY, compXCenterArray.get(COMPLICATION_WATCH) + (screenHeight * 0.10F), mCenterY, colorHighlightTintBitmapPaint);
        }

        if ((sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) && (sharedPrefs.getBoolean("isStepSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompStep", false))) {
            canvas.drawLine(compXCenterArray.get(COMPLICATION_WEATHER) - (screenHeight * 0.13F), mCenterY, compXCenterArray.get(COMPLICATION_WEATHER) + (screenHeight * 0.13F), mCenterY, colorHighlightTintBitmapPaint);
        }
    }

    /**
     * Sets analogCalendar to now; the get calls make the calendar compute its fields. Nothing is
     * drawn here.
     */
    private void setTime() {

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        analogCalendar.get(Calendar.HOUR);
        analogCalendar.get(Calendar.MINUTE);
        analogCalendar.get(Calendar.SECOND);
        analogCalendar.get(Calendar.MILLISECOND);
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * When visible, registers the zone receiver (outside widget mode) and rebuilds the date
     * formats; when hidden, unregisters the receiver. In both cases the face is marked ready,
     * which lets onDraw draw.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    /**
     * Both formats use digitalCalendar, so they follow its time zone. They produce the full
     * weekday name, and the abbreviated month with the day, in the default locale.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        // Clears the steps request flag so that a new request can be made on this connection.
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    /**
     * Subtracts degree and wraps back to 0 at -360. Example: four calls with 90 give -90, -180,
     * -270, then 0.
     */
    private void setBackgroundRotateDegree(int degree) {
        backgroundRotateDegree -= degree;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Strips percent signs and parses the rest: "85%" gives 85, and text that is not a number
     * gives 100.
     */
    private int getBatteryPercent(String batteryPercent){
        try {
            return Integer.parseInt(batteryPercent.replace("%", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 100;
        }
    }

    /**
     * Builds the date text with one line and full names. Only the first line is kept, and a null
     * keeps the previous text.
     */
    public void setDateStrings() {
        String[] dateArray = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev).getDateStringArray();
        if (dateArray[0] != null) {
            dateString1 = dateArray[0];
        }
    }

    /**
     * Picks Celsius (the default) or Fahrenheit for the shown text and saves it under "temp" with
     * a synchronous commit.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Reads the stored temperature and weather condition, sets the shown text and loads the
     * condition's icon fitted to the weather slot height. drawClock is false while it runs. It
     * reads compHeightArray, so the layout from scaleAllImages must exist.
     */
    public void setWeather() {
        Log.d(TAG, "setWeather: ");
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), compHeightArray.get(COMPLICATION_WEATHER), true);
        drawClock = true;
    }

    /**
     * Same schedule as start: posts one more frame after 80 or 20 ms.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }
    }

    /**
     * "default" follows the device zone. Any other value is looked up as a zone id, and
     * TimeZone.getTimeZone returns GMT for an unknown id.
     */
    public void setTimeZones() {
        if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        } else {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        }
        if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        } else {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        }
    }

    /**
     * Time ticks are not registered; redraws come from the Handler loop.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    public void unregisterReceiver() {
        try {
            context.unregisterReceiver(digitalTimeReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: the face was hidden before its setup finished.
            e.printStackTrace();
        }
    }

    /**
     * Stops the frame loop by removing the pending runnable; start or updateSeconds resume it.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setNumbers() {
    }

    /**
     * Only flips the flag. resetEverything sets it around createWatchWidget so that setup loads
     * the frame image.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    /**
     * Accepts null. After recycle, the bitmap must not be drawn again.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the background, frame and icon bitmaps, and keeps palletBitmap, canvasMaskBitmap and
     * widgetBitmap. The freed bitmaps must be rebuilt before the next frame, as resetEverything
     * does.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }
}
