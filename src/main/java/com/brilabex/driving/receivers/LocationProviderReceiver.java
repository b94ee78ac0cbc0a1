/*
 * Exposes as LiveData whether the GPS or fused location provider is enabled. The constructor seeds
 * the value from LocationManager. It then registers a receiver that re-checks the providers on
 * each PROVIDERS_CHANGED broadcast and posts a new value only when it differs from the current
 * one.
 */
package com.brilabex.driving.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class LocationProviderReceiver {
    private final MutableLiveData<Boolean> isLocationProviderEnabledLiveData;
    private final Context context;

    public LocationProviderReceiver(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        // This must come after the context is assigned, because isLocationProviderEnabled reads
        // this.context. Seeding here lets observers see the current state before any broadcast
        // arrives.
        isLocationProviderEnabledLiveData
            = new MutableLiveData<>(isLocationProviderEnabled());

        // register receiver listening on changes in location provider settings
        BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                String action = intent.getAction();

                // The whole action string must match the pattern, so other broadcasts are ignored.
                if (action != null
                        && new Regex("android.location.PROVIDERS_CHANGED")
                                .matches(action)
                ) {
                    boolean setting = isLocationProviderEnabled();

                    // areEqual copes with a null current value. Setting the value only when it
                    // changed keeps observers from being notified of a repeated state. No handler
                    // is passed at registration, so onReceive runs on the main thread, as setValue
                    // requires.
                    if (!Intrinsics.areEqual(setting, isLocationProviderEnabledLiveData().getValue())) {
                        isLocationProviderEnabledLiveData().setValue(setting);
                    }
                }
            }
        };

        context.registerReceiver(
            providersChangedReceiver,
            new IntentFilter("android.location.PROVIDERS_CHANGED")
        );
    }

    public final MutableLiveData<Boolean> isLocationProviderEnabledLiveData() {
        return this.isLocationProviderEnabledLiveData;
    }

    private boolean isLocationProviderEnabled() {
        try {
            Object systemService = this.context.getSystemService("location");
            LocationManager manager = systemService instanceof LocationManager ?
                    (LocationManager)systemService : null;
            // The result is true if either provider is enabled. A missing LocationManager or any
            // exception yields false.
            return (manager != null ? manager.isProviderEnabled("gps") : false) ||
                (manager != null ? manager.isProviderEnabled("fused") : false);
        } catch (Exception e) {
            return false;
        }
    }
}
