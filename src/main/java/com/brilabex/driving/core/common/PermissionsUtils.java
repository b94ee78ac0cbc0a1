/*
 * Asks an Activity for the permissions the SDK uses, then checks the device location settings
 * through a MobileServicesWrapper. ensurePermissions requests any missing permissions. When mobile
 * services are available, it also creates and connects a wrapper and passes this object as its
 * ApiConnectionListener. onConnected then runs checkLocationSettings, and the result handler
 * disconnects the wrapper. The Companion holds the static permission checks, which need no
 * instance.
 */
package com.brilabex.driving.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilabex.driving.mobile_services.ApiConnectionListener;
import com.brilabex.driving.mobile_services.MobileServicesWrapper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PermissionsUtils implements ApiConnectionListener {
    public static final Companion Companion = new Companion();
    private final Activity activity;
    /**
     * Set only by ensurePermissions and read by onConnected and the settings handler. It stays
     * null when mobile services are unavailable, and then onConnected does nothing.
     */
    private MobileServicesWrapper gmsWrapper;

    public PermissionsUtils(Activity activity) {
        this.activity = activity;
    }

    // Static form of Companion.checkLocationPermission, for Kotlin callers.
    public static boolean checkLocationPermission(Context context) {
        return Companion.checkLocationPermission(context);
    }

    private final void requestPermissions() {
        String[] permissions;
        // On exactly API 29, background location is requested along with fine location and
        // activity recognition. Above 29, only fine location and activity recognition are
        // requested. Below 29 only fine location is requested, which matches
        // checkActivityRecognitionPermission treating recognition as granted there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACTIVITY_RECOGNITION"};
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACTIVITY_RECOGNITION"};
        } else {
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
        // 1098 is the request code the Activity receives back in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this.activity, permissions, 1098);
    }

    public final void ensurePermissions() {
        // Nothing is requested or connected for an Activity that is finishing or destroyed.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        // checkPermissions does not include background location, so on API 29 a missing background
        // grant alone does not trigger a request.
        if (!Companion.checkPermissions(this.activity)) {
            requestPermissions();
        }
        // This runs right after the permission request, so the settings check can start while the
        // permission dialog is still open. Each call connects a new wrapper and stores it in
        // gmsWrapper.
        if (Utils.INSTANCE.isMobileServicesAvailable(this.activity)) {
            MobileServicesWrapper mobileServicesWrapper = new MobileServicesWrapper(this.activity, this);
            mobileServicesWrapper.connect();
            this.gmsWrapper = mobileServicesWrapper;
        }
    }

    public final Activity getActivity() {
        return this.activity;
    }

    @Override // com.brilabex.driving.mobile_services.ApiConnectionListener
    public void onConnected() {
        MobileServicesWrapper mobileServicesWrapper = this.gmsWrapper;
        if (mobileServicesWrapper != null) {
            // Adapts the Kotlin Function1<Boolean, Unit> callback to a boolean handler. Whatever
            // the enabled value, the handler only disconnects.
            final class OnLocationSettingsChecked implements Function1<Boolean, Unit> {
                @Override
                public Unit invoke(Boolean enabled) {
                    invoke(enabled.booleanValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(boolean enabled) {
                    // The field is read when the callback runs, so this disconnects whichever
                    // wrapper is current at that moment. That may not be the one that started the
                    // check if ensurePermissions ran again.
                    MobileServicesWrapper wrapper = PermissionsUtils.this.gmsWrapper;
                    if (wrapper != null) {
                        wrapper.disconnect();
                    }
                }
            }
            mobileServicesWrapper.checkLocationSettings(this.activity, new OnLocationSettingsChecked());
        }
    }

    @Override // com.brilabex.driving.mobile_services.ApiConnectionListener
    public void onConnectionFailed() {
        // Delegates to the interface's default behaviour and adds no handling of its own.
        ApiConnectionListener.DefaultImpls.onConnectionFailed(this);
    }

    @Override // com.brilabex.driving.mobile_services.ApiConnectionListener
    public void onConnectionSuspended() {
        ApiConnectionListener.DefaultImpls.onConnectionSuspended(this);
    }

    public static final class Companion {
        private Companion() {
        }

        private final boolean checkActivityRecognitionPermission(Context context) {
            // Below API 29 this class never requests activity recognition, so it counts as
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true;
            }
            return ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
        }

        public final boolean checkLocationPermission(Context context) {
            // Only ACCESS_FINE_LOCATION counts; coarse or background grants alone return false.
            return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }

        public final boolean checkPermissions(Context context) {
            // Both checks must pass. Activity recognition is not checked when fine location is
            // missing.
            return checkLocationPermission(context) && checkActivityRecognitionPermission(context);
        }
    }
}
