/*
 * Starts MainActivity under Robolectric and waits for the face to appear in watchImage. Then it
 * checks the drawn pixels, and that time zone and locale receivers exist while the activity lives.
 * After destroy, the time zone receiver must be gone.
 */
package com.peltera.watchface.coreface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void screenShowsTheFaceAndListensForTimeZoneChanges() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView image = activity.get().findViewById(R.id.watchImage);
        // The drawable may arrive after setup returns, so the test polls instead of reading it at
        // once.
        Phone.waitFor(() -> image.getDrawable() != null);

        Bitmap face = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int size = face.getWidth();
        // Round: transparent corners; the background gradient starts at background2 in the centre.
        assertEquals(0, Color.alpha(face.getPixel(2, 2)));
        // size * 10 / 30 is a third of the way down the centre column. There blue must exceed red
        // by more than 20.
        int background = face.getPixel(size / 2, size * 10 / 30);
        assertTrue(Color.blue(background) > Color.red(background) + 20);
        int white = 0;
        // Counts exact white only in the top third, where the hour must draw more than 100 pixels.
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size / 3; y++) {
                if (face.getPixel(x, y) == Color.WHITE) white++;
            }
        }
        assertTrue("the hour in white", white > 100);

        Intent timeZoneChanged = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        // Exactly one receiver per action, so a second registration would also fail here.
        assertEquals(1, shadowOf(Phone.app()).getReceiversForIntent(timeZoneChanged).size());
        assertEquals(1, shadowOf(Phone.app()).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)).size());
        // destroy runs MainActivity.onDestroy, which must leave no time zone receiver behind.
        activity.pause().stop().destroy();
        assertEquals(0, shadowOf(Phone.app()).getReceiversForIntent(timeZoneChanged).size());
    }
}
