/*
 * Maps a condition code to one of the app's weather drawables and decodes it. Several codes share
 * each drawable, and every unlisted code falls to weather_na.
 */
package com.peltera.watchface.coreface.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.coreface.R;

public class WeatherIcons {

    /**
     * The icon for a condition code that ConvertCondition gives. 3200, -1 (never checked) and any
     * other code show the "not available" icon, so the result is never null.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int icon;
        switch (condition) {
            // The codes here are ConvertCondition's results, not server ids. For example,
            // FaceRulesTest maps server id 200 to 4, so a thunderstorm reply shows
            // weather_thunder.
            case 4:
            case 37:
                icon = R.drawable.weather_thunder;
                break;
            case 9:
            case 11:
            case 12:
            case 20:
                icon = R.drawable.weather_rain;
                break;
            case 8:
            case 10:
            case 17:
                icon = R.drawable.weather_sleet;
                break;
            case 5:
            case 14:
            case 16:
            case 25:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 2:
            case 24:
                icon = R.drawable.weather_wind;
                break;
            case 32:
            case 36:
                icon = R.drawable.weather_sunny;
                break;
            case 44:
                icon = R.drawable.weather_cloudy;
                break;
            default:
                icon = R.drawable.weather_na;
                break;
        }
        // A new bitmap is decoded on every call, and nothing is cached here, so callers that draw
        // each frame pay for a decode each time.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
