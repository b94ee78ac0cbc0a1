/*
 * Places phone calls through the current activity. When the call permission is missing, it asks
 * for it first and keeps the number so retryCall can place the call after the grant. The number is
 * URI-encoded into a tel: URI and started as ACTION_CALL. call and retryCall share the object lock
 * that guards the pending number.
 */
package com.brilabex.aura.feature.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilabex.aura.BrilabexMain;

/**
 * Calls a number (a place of the map) and picks one from the contacts. A call without the call
 * permission asks for it (request code 2) and is placed again by retryCall once granted.
 */
public class LowPhoneFeature {
    private static final int RC_CALL_PERMISSION = 2;

    private final PhoneNumberPicker mPhoneNumberPicker = new PhoneNumberPicker();
    private String mPendingNumber = null;

    public PhoneNumberPicker getPhoneNumberPicker() {
        return mPhoneNumberPicker;
    }

    public synchronized void call(String number) {
        Activity activity = BrilabexMain.getActivity();
        // Without an activity the call is dropped and no number is kept.
        if (activity == null)
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Only the latest number waits; a second call before the grant replaces the first.
            mPendingNumber = number;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, RC_CALL_PERMISSION);
            return;
        }
        // Cleared before calling, so a later retryCall does nothing.
        mPendingNumber = null;
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public synchronized void retryCall() {
        if (mPendingNumber != null)
            call(mPendingNumber);
    }
}
