/*
 * While the service runs, one receiver listens for the minute tick and for battery changes; it is
 * registered in onCreate and removed in onDestroy. Each broadcast redraws the active widgets
 * through Utils.updateWidgets, and a battery broadcast first writes the percentage. START_STICKY
 * asks the system to recreate the service if it is killed.
 */
package com.peltera.watchface.coreface.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.coreface.utils.Utils;

/**
 * While it runs, the widgets are redrawn each minute, and the phone's battery level is stored as
 * "phoneBattery" ("85%") and redrawn whenever it changes.
 */
public class RefreshService extends Service {

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(Utils.SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Uses integer percent: level 170 of scale 200 gives 85, written as "85%".
                // commit() finishes the write before the redraw below reads it.
                sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_TIME_TICK reaches only receivers registered in code. ACTION_BATTERY_CHANGED is
        // sticky, so registering delivers the current level, and with it a first redraw, at once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
