package com.peltera.watchface.coreface.weather.OpenWeather;

public class ConvertCondition {

    /*
    * Maps OpenWeatherMap condition codes to the app's weather condition codes.
    */
    public static int ConvertConditionResult(int in) {
        // Branches are tested in order, but no two ranges overlap, so reordering them changes no
        // result. Several codes share one target: 500 and 520 both give 11.
        if (in >= 200 && in <=232) {
            return 4; //Thunderstorm
        } else if (in >= 300 && in <=321) {
            return 9; //Drizzle
        } else if (in>= 500 && in <= 501) {
            return 11; //Rain
        } else if (in>= 502 && in <= 504) {
            return 12; //Heavy Rain
        } else if (in== 511) {
            return 10; //Sleet
        } else if (in>= 520 && in <= 521) {
            return 11; //Rain
        } else if (in>= 522 && in <= 531) {
            return 12; //Heavy Rain
        } else if (in== 600) {
            return 14; //Light snow
        } else if (in== 601) {
            return 16; //Snow
        } else if (in== 602) {
            return 41; //Heavy snow
        } else if (in>= 611 && in <= 612) {
            return 8; //Sleet
        } else if (in>= 615 && in <= 620) {
            return 5; //Flurries
        } else if (in>= 621 && in <= 622) {
            return 10; //Snow storm
        } else if (in>= 701 && in <= 771) {
            return 15; //Fog
        } else if (in== 781) {
            return 2; //Tornado
        } else if (in== 800) {
            return 32; //Sunny
        } else if (in>= 801 && in <= 804) {
            return 44; //Partly Cloudy
        } else if (in>= 900 && in <= 902) {
            return 2; //Tornado
        } else if (in== 903) {
            return 25; //Cold
        } else if (in== 904) {
            return 36; //Hot
        } else if (in== 905) {
            return 24; //Windy
        } else if (in== 906) {
            return 17; //Hail
        } else if (in== 951) {
            return 44; //Partly Cloudy
        } else if (in>= 952 && in <= 955) {
            return 20; //A few showers
        } else if (in== 956) {
            return 24; //Windy
        } else if (in>= 957 && in <= 959) {
            return 24; //Windy
        } else if (in== 960) {
            return 37; //Thunderstorm
        } else if (in== 961 || in == 962) {
            return 2; //Tornado
        }  else
            return(3200); //not available
    }
}
