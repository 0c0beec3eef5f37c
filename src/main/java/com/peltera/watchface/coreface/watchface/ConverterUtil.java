package com.peltera.watchface.coreface.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 70 °F gives 21 °C, 32 gives 0, -40 gives -40.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9F);
    }
}
