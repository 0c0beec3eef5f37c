/*
 * Shows the face on the app's own screen. onCreate builds a DrawWatchFace sized to the screen's
 * short side and starts it. onDestroy calls endWatchRefresh and reports the face hidden, and only
 * then lets the activity finish.
 */
package com.peltera.watchface.coreface;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.peltera.watchface.coreface.watchface.DrawWatchFace;

/**
 * The app's own screen: the face, live, in an ImageView as wide as the screen's short side.
 */
public class MainActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The short side keeps a square face on screen in either orientation: a 1080 x 2340 screen
        // gives 1080.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        drawWatchFace = new DrawWatchFace(this, findViewById(R.id.watchImage), false, size);
        drawWatchFace.createWatch();
    }

    @Override
    protected void onDestroy() {
        // These calls run before super.onDestroy. MainActivityTest expects no time zone receiver
        // to remain once the activity is destroyed.
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
