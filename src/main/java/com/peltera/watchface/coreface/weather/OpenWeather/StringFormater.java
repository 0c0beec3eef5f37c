/*
 * Title-cases a space-separated phrase: each word gets an upper-case first letter and a
 * lower-cased remainder, so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.coreface.weather.OpenWeather;

public class StringFormater {
    public static String capitalize(String str) {
        String words[]=str.split(" ");
        StringBuilder capitalizeWord = new StringBuilder();
        // Empty input leaves words[0] empty and yields an empty string; every later word must be
        // non-empty, since charAt(0) is read directly.
        if(words[0].length()>0) {
            capitalizeWord.append(Character.toUpperCase(words[0].charAt(0))).append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());

            for (int i = 1; i < words.length; i++) {
                capitalizeWord.append(" ").append(Character.toUpperCase(words[i].charAt(0))).append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return capitalizeWord.toString();
    }
}
