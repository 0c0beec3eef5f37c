package com.peltera.watchface.coreface.wallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.coreface.watchface.DrawWatchFace;

/**
 * The live wallpaper: the face in its frame, redrawn each second while the wallpaper is visible,
 * following the home screen's scroll when "wallpaperSize" is 0.
 */
public class WatchWallpaperService extends WallpaperService {
    private static final long FRAME_MS = 1000;

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    class WatchEngine extends Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = this::drawFrame;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private float xOffset = 0.5F;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
            if (drawWatchFace == null) {
                // The face takes half of the surface's short side, so its frame (1.48 times as
                // wide) fits; a rotation keeps that side.
                drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false, Math.min(width, height) / 2);
                drawWatchFace.resetEverything();
                if (visible) {
                    drawWatchFace.onVisibilityChanged(true);
                }
            }
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (drawWatchFace != null) {
                drawWatchFace.onVisibilityChanged(visible);
            }
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            this.xOffset = xOffset;
            drawFrame();
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            if (drawWatchFace != null) {
                if (visible) {
                    drawWatchFace.onVisibilityChanged(false);
                }
                drawWatchFace.recycleAllBitmaps();
            }
            super.onDestroy();
        }

        private void drawFrame() {
            handler.removeCallbacks(drawRunnable);
            if (!visible || drawWatchFace == null) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.onDraw();
                    // The face stays fixed on a page-wide wallpaper: centred on the middle page
                    // (offset 0.5), moving the other way as the home screen scrolls.
                    drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() * (1 - xOffset));
                } finally {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            handler.postDelayed(drawRunnable, FRAME_MS);
        }
    }
}
