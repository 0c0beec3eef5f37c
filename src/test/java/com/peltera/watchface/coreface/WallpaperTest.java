/*
 * Checks where the wallpaper engine draws the framed face for placement 3 and scroll-following
 * size 0. It runs the engine through its lifecycle on a 400 x 1000 bitmap, scrolls it, and samples
 * pixels.
 */
package com.peltera.watchface.coreface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.coreface.wallpaper.WatchWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Test
    public void engineDrawsFramedFaceWhereSettingsAsk() {
        // Placement 3: the frame's bottom at 66 % of the height; size 0: follows the scroll.
        Phone.app().getSharedPreferences("CoreFace_Prefs", 0).edit()
                .putInt("wallpaperPlacement", 3).putInt("wallpaperSize", 0).commit();
        WallpaperService.Engine engine = Robolectric.setupService(WatchWallpaperService.class).onCreateEngine();
        Bitmap surface = Bitmap.createBitmap(400, 1000, Bitmap.Config.ARGB_8888);
        Phone.BitmapSurfaceHolder holder = new Phone.BitmapSurfaceHolder(surface);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 400, 1000);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0.75F, 0, 0.25F, 0, 0, 0);

        // Face 200 px, frame 296 px: centred at x = 400 * (1 - 0.75) = 100, y = 660 - 148 = 512.
        assertEquals(0xFFB0BEC5, surface.getPixel(100, 512 - 130));
        // 130 px from the centre lies between the face radius of 100 and the frame radius of 148,
        // so it hits the ring colour.
        assertEquals(0xFFB0BEC5, surface.getPixel(100 + 130, 512));
        int face = surface.getPixel(100, 512 - 40);
        assertTrue(Color.blue(face) > Color.red(face) + 20);
        // (300, 200) is about 370 px from the centre (100, 512), well outside the 148 px frame
        // radius, so only the black background is there.
        assertEquals(Color.BLACK, surface.getPixel(300, 200));
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }
}
