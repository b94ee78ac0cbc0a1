package com.brilabex.aura.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilabex.aura.BrilabexMain;

/**
 * The system broadcasts the running navigation follows: with the screen off the app counts as in
 * the background, until the user is back.
 */
public class Receivers {
    private final Activity mActivity;
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BrilabexMain.exists()) {
                boolean off = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
                BrilabexMain.getFeature().getSystemFeature().setIsInBackground(off);
            }
        }
    };

    public Receivers(Activity activity) {
        mActivity = activity;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mActivity.registerReceiver(mScreenReceiver, filter);
    }

    public void unregister() {
        mActivity.unregisterReceiver(mScreenReceiver);
    }
}
