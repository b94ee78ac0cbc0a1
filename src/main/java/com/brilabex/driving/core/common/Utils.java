/*
 * Singleton of device and SDK helpers. It holds a lazily built shared OkHttpClient and a
 * user-agent string in static state. It also does package version and device name lookups, a
 * gyroscope name check, and a mobile-services check that delegates to MobileServicesWrapper.
 */
package com.brilabex.driving.core.common;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.brilabex.driving.mobile_services.MobileServicesWrapper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import kotlin.jvm.functions.Function0;

public final class Utils {
    public static final Utils INSTANCE = new Utils();
    /**
     * Built on the first getHttpClient call. kotlin.lazy initializes synchronized by default, so
     * all callers share one client with 60-second connect and read timeouts.
     */
    private static final Lazy<OkHttpClient> httpClientDelegate = LazyKt.lazy(new Function0<OkHttpClient>() {
        @Override
        public final OkHttpClient invoke() {
            return new OkHttpClient.Builder().readTimeout(60L, TimeUnit.SECONDS).connectTimeout(60L, TimeUnit.SECONDS).build();
        }
    });
    public static final String nativeLibraryName = "Driving";
    /**
     * Stays empty until setUserAgent is called. It is static, so the value is shared across the
     * whole process.
     */
    private static String userAgent = "";

    private Utils() {
    }

    public final boolean isMobileServicesAvailable(Context context) {
        return MobileServicesWrapper.Companion.isAvailable(context);
    }

    public final boolean isVirtualGyroscope(Sensor gyro) {
        // A sensor counts only if its name is exactly "gyroscope", compared case-sensitively.
        return Objects.equals(gyro.getName(), "gyroscope");
    }

    public final String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Locale locale = Locale.ROOT;
        String lowerModel = model.toLowerCase(locale);
        String lowerManufacturer = manufacturer.toLowerCase(locale);
        // Case-sensitive check.
        if (StringsKt.contains(lowerModel, lowerManufacturer, false)) {
            return StringsKt.capitalize(model);
        }
        return StringsKt.capitalize(manufacturer) + ' ' + model;
    }

    public final OkHttpClient getHttpClient() {
        return httpClientDelegate.getValue();
    }

    public final Long getPackageVersion(Context context, String packageName) {
        try {
            // Any failure, an unknown package included, returns null instead of throwing.
            return Long.valueOf(PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageName, 0)));
        } catch (Exception e) {
            return null;
        }
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        Utils.userAgent = userAgent;
    }
}
