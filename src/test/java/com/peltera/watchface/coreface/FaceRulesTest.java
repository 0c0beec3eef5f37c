/*
 * Robolectric checks of the rules the face follows. Each face is drawn as a small-widget bitmap
 * from CoreFace_Prefs and judged by counting near-colour pixels inside regions given in face
 * coordinates. setUp makes hours green and ambient red, so a count shows which colour a mode
 * picked. Each test commits its prefs before calling face(), since the drawing reads them then.
 * The other tests call DateFormatter, ConverterUtil, ConvertCondition, WeatherIcons and
 * StringFormater directly.
 */
package com.peltera.watchface.coreface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.peltera.watchface.coreface.utils.DateFormatter;
import com.peltera.watchface.coreface.watchface.ConverterUtil;
import com.peltera.watchface.coreface.watchface.DrawWatchFace;
import com.peltera.watchface.coreface.watchface.WeatherIcons;
import com.peltera.watchface.coreface.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.coreface.weather.OpenWeather.StringFormater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules the face rests on; faces are drawn as a 300 px widget (face at 60..360 of 420). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class FaceRulesTest {
    /**
     * Opaque pure colours that differ by 255 in two channels, so count's tolerance of 23 never
     * mistakes one for the other.
     */
    private static final int GREEN = 0xFF00FF00;
    private static final int RED = 0xFFFF0000;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Phone.app().getSharedPreferences("CoreFace_Prefs", 0);
        prefs.edit().putInt("hoursColorPicker", GREEN).putInt("ambientColorPicker", RED).commit();
    }

    private Bitmap face() {
        // The same arguments Utils uses for the small widget, which gives the 420 px bitmap with
        // the face at 60..360.
        DrawWatchFace face = new DrawWatchFace(Phone.app(), null, true, 300);
        face.createWatchWidget();
        return face.getWidgetBitmap();
    }

    /** Pixels close to the colour, in a face-coordinate rectangle (the time column is 100..210 x 30..280). */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        // Adds 60 to both axes to turn face coordinates into bitmap ones: face x 100 is bitmap x
        // 160.
        for (int x = left + 60; x < right + 60; x++) {
            for (int y = top + 60; y < bottom + 60; y++) {
                int p = bitmap.getPixel(x, y);
                // Each channel must lie within 23 and alpha must exceed 200, so faint anti-aliased
                // edges are not counted.
                if (Math.abs(Color.red(p) - Color.red(color)) < 24 && Math.abs(Color.green(p) - Color.green(color)) < 24
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 24 && Color.alpha(p) > 200) n++;
            }
        }
        return n;
    }

    @Test
    public void screenModesChooseTheColours() {
        Bitmap normal = face();
        assertTrue(count(normal, GREEN, 100, 30, 210, 280) > 200);
        assertEquals(0, count(normal, RED, 100, 30, 210, 280));
        assertEquals(0, count(normal, Color.BLACK, 140, 95, 160, 105));

        // Ambient mode with screenMode 0 must draw the time in the ambient colour and none in the
        // hours colour.
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        Bitmap outline = face();
        assertTrue(count(outline, RED, 100, 30, 210, 280) > 200);
        assertEquals(0, count(outline, GREEN, 100, 30, 210, 280));
        // The box 140..160 x 95..105 holds 20 x 10 = 200 pixels, so outline mode must fill it
        // completely with black. Normal mode has none there, and glow has fewer than 200.
        assertEquals(200, count(outline, Color.BLACK, 140, 95, 160, 105));

        prefs.edit().putInt("screenMode", 2).commit();
        Bitmap grayscale = face();
        // Grayscale must give grey near C0C0C0, with neither configured colour left.
        assertTrue(count(grayscale, 0xFFC0C0C0, 100, 30, 210, 280) > 200);
        assertEquals(0, count(grayscale, RED, 100, 30, 210, 280) + count(grayscale, GREEN, 100, 30, 210, 280));

        prefs.edit().putInt("screenMode", 3).commit();
        Bitmap glow = face();
        assertTrue(count(glow, RED, 100, 30, 210, 280) > 200);
        assertEquals(0, count(glow, GREEN, 100, 30, 210, 280));
        assertTrue(count(glow, Color.BLACK, 140, 95, 160, 105) < 200);

        // isAlwaysAmbient alone, with inAmbientMode off, still picks the ambient colour.
        prefs.edit().putBoolean("inAmbientMode", false).putBoolean("isAlwaysAmbient", true).putInt("screenMode", 0).commit();
        assertTrue(count(face(), RED, 100, 30, 210, 280) > 200);
    }

    @Test
    public void amPmOnlyInTwelveHourTime() {
        // The strip 270..292 under the time column holds AM/PM. With 24-hour time on, it must show
        // no hours colour at all.
        assertTrue(count(face(), GREEN, 100, 270, 200, 292) > 10);
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        assertEquals(0, count(face(), GREEN, 100, 270, 200, 292));
    }

    @Test
    public void thirdPartyComplicationDataKinds() throws IOException {
        // Watch slot alone (phone off): centred at (41, 150). Text in glow1, ranged arc in seconds colour.
        prefs.edit().putBoolean("isThirdPartyCompWatch", true).putInt("glow1ColorPicker", GREEN)
                .putInt("secondsColorPicker", RED).commit();
        // The slot's icon file, where the watch sync leaves it: a grey square, tinted by glow1 (MULTIPLY) to dark green.
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Grey 0x80 multiplied by green 0xFF gives 0x80 in green and 0 in red and blue, which is
        // the 0xFF008000 counted below.
        icon.eraseColor(0xFF808080);
        Phone.save(icon, new File(Environment.getDataDirectory(), "data/" + Phone.app().getPackageName() + "/icons/CoreFace_COMPLICATION_WATCH_icon.png"));
        // Each pair is a data string and the kind it must draw. Fourth, fifth and sixth fields of
        // -1 mean no arc, while 60_0_200 draws one. The two-field string must draw nothing.
        String[][] kinds = {
                {"false_72_bpm_-1_-1_-1_false", "text"},
                {"false_Heart rate high_x_-1_-1_-1_true", "text"},
                {"false_60_bpm_60_0_200_false", "arc"},
                {"true_TYPE-ICON_x_-1_-1_-1_false", "icon"},
                {"false_72", "none"}};
        for (String[] kind : kinds) {
            prefs.edit().putString("COMPLICATION_WATCH_DATA", kind[0]).commit();
            Bitmap bitmap = face();
            int text = count(bitmap, GREEN, 0, 110, 80, 190);
            int arc = count(bitmap, RED, 0, 110, 80, 190);
            // Arc kinds also draw their text, so text is expected for both "text" and "arc".
            assertEquals(kind[0], kind[1].equals("text") || kind[1].equals("arc"), text > 0);
            assertEquals(kind[0], kind[1].equals("arc"), arc > 0);
            assertEquals(kind[0], kind[1].equals("icon"), count(bitmap, 0xFF008000, 0, 110, 80, 190) > 400);
        }
        // A range that starts above or below zero sweeps as far as the same share of a range from zero.
        String[][] sameShare = {{"false_60_bpm_150_100_200_false", "false_60_bpm_50_0_100_false"},
                {"false_60_bpm_-10_-20_40_false", "false_60_bpm_10_0_60_false"}};
        // Each pair has the same share of its range: 150 in 100..200 and 50 in 0..100 are both
        // half, and -10 in -20..40 and 10 in 0..60 are both a sixth. So the arc pixel counts must
        // match.
        for (String[] pair : sameShare) {
            prefs.edit().putString("COMPLICATION_WATCH_DATA", pair[1]).commit();
            int expected = count(face(), RED, 0, 110, 80, 190);
            prefs.edit().putString("COMPLICATION_WATCH_DATA", pair[0]).commit();
            assertEquals(pair[0], expected, count(face(), RED, 0, 110, 80, 190));
        }
    }

    @Test
    public void dateFormatsAndLines() {
        Date now = new Date();
        String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(now);
        String date = new SimpleDateFormat("MMM, d", Locale.getDefault()).format(now);
        assertEquals(weekday, new DateFormatter(1, 0, false).getDateStringArray()[0]);
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(now), new DateFormatter(1, 0, true).getDateStringArray()[0]);
        assertEquals(date, new DateFormatter(1, 1, false).getDateStringArray()[0]);
        assertEquals(weekday + " " + date, new DateFormatter(1, 2, false).getDateStringArray()[0]);
        assertArrayEquals(new String[]{weekday, date}, new DateFormatter(2, 2, false).getDateStringArray());
        // Format 7 matches no branch, so index 0 stays null.
        assertNull(new DateFormatter(1, 7, false).getDateStringArray()[0]);
    }

    @Test
    public void fahrenheitToCelsius() {
        assertEquals(21, ConverterUtil.convertFahrenheitToCelsius(70));
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        // (0 - 32) * 5 / 9 = -17.78, which Math.round takes to -18.
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void conditionRanges() {
        // Each entry is a server id and the face code expected from it. 233 and 0 are expected to
        // give 3200, the not-available code.
        int[][] cases = {{200, 4}, {232, 4}, {233, 3200}, {300, 9}, {321, 9}, {500, 11}, {502, 12}, {504, 12},
                {511, 10}, {520, 11}, {531, 12}, {600, 14}, {601, 16}, {602, 41}, {612, 8}, {615, 5}, {622, 10},
                {701, 15}, {771, 15}, {781, 2}, {800, 32}, {804, 44}, {903, 25}, {904, 36}, {960, 37}, {962, 2}, {0, 3200}};
        for (int[] c : cases) {
            assertEquals("code " + c[0], c[1], ConvertCondition.ConvertConditionResult(c[0]));
        }
    }

    @Test
    public void weatherIconsNeverMissing() {
        Bitmap notAvailable = WeatherIcons.getWeatherIcon(3200, Phone.app());
        // -1 and an unlisted code must decode to the same bitmap as 3200, while listed codes must
        // differ from it.
        assertTrue(notAvailable.sameAs(WeatherIcons.getWeatherIcon(-1, Phone.app())));
        assertTrue(notAvailable.sameAs(WeatherIcons.getWeatherIcon(123, Phone.app())));
        assertTrue(!notAvailable.sameAs(WeatherIcons.getWeatherIcon(32, Phone.app())));
        assertTrue(!WeatherIcons.getWeatherIcon(11, Phone.app()).sameAs(WeatherIcons.getWeatherIcon(32, Phone.app())));
    }

    @Test
    public void capitalize() {
        // Every word gets one capital followed by lower case, and an empty string comes back
        // empty.
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
