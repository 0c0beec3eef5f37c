package com.peltera.watchface.coreface.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as text for the face's date slot. Format 0 is the weekday ("Wednesday", or "Wed"
 * abbreviated), 1 the date ("Dec, 16"), 2 both. On one line everything stands at index 0; on two
 * lines the weekday is at index 0 and the date at index 1. An unknown format leaves index 0 null.
 */
public class DateFormatter {
    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        Date now = new Date();
        String weekday = new SimpleDateFormat(abbreviated ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        String date = new SimpleDateFormat("MMM, d", Locale.getDefault()).format(now);
        String[] dateArray = new String[2];
        if (format == 0) {
            dateArray[0] = weekday;
        } else if (format == 1) {
            dateArray[0] = date;
        } else if (format == 2) {
            if (lines == 1) {
                dateArray[0] = weekday + " " + date;
            } else {
                dateArray[0] = weekday;
                dateArray[1] = date;
            }
        }
        return dateArray;
    }
}
