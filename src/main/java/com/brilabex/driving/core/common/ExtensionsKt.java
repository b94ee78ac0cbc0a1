/*
 * Stateless static helpers. They cover Android version-dependent flags and location checks, speed
 * and time unit conversions, and big-endian byte conversions through Guava. They also cover file
 * and string helpers and mappings from stored ints to trip, detector and user type enums.
 * toLogString builds on format, and readInt and readLong decode with toInt and toLong.
 */
package com.brilabex.driving.core.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import androidx.work.NetworkType;

import com.brilabex.driving.Configuration;
import com.brilabex.driving.UserType;
import com.brilabex.driving.data.DetectorState;
import com.brilabex.driving.data.TripState;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import kotlin.NoWhenBranchMatchedException;

public final class ExtensionsKt {
    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    // Adds PendingIntent.FLAG_IMMUTABLE on Android 12 and newer.
    public static final int asImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    // Adds PendingIntent.FLAG_MUTABLE on Android 12 and newer.
    public static final int asMutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    /**
     * Works depth-first, removing children before their parent, because File.delete cannot remove
     * a non-empty directory. listFiles returns null for a plain file, so a file is deleted
     * directly.
     */
    public static final void deleteDir(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    /**
     * Adds the platform separator only when it is missing. On Unix-like systems "logs" becomes
     * "logs/" and "logs/" is returned as it is.
     */
    public static final String endingWithFileSeparator(String path) {
        // Case-sensitive check.
        return !StringsKt.endsWith(path, File.separatorChar, false) ? path + File.separatorChar : path;
    }

    public static final String format(double value, int decimals) {
        // Uses the default locale, so the decimal separator may be a comma. Under Locale.US,
        // format(3.14159, 2) gives "3.14".
        return String.format("%." + decimals + "f", Double.valueOf(value));
    }

    public static final AlarmManager getAlarmManager(Context context) {
        // Returns null instead of throwing a ClassCastException when the service is missing or has
        // another type.
        Object systemService = context.getSystemService("alarm");
        if (systemService instanceof AlarmManager) {
            return (AlarmManager) systemService;
        }
        return null;
    }

    public static final String getAppVersion(Context context) {
        String version = "";
        try {
            // versionName can itself be null, and then null is returned. On NameNotFoundException
            // the empty default is returned after the stack trace is printed.
            version = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static final String getDeviceId(Context context) {
        // Reads the "android_id" key from Settings.System. The result is null when no such value
        // exists.
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }

    public static final String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        // Combines the calling app's package name and the device API level with a fixed SDK and
        // build string.
        return packageName + "/2.3.3(DrivingSDK; Android " + Build.VERSION.SDK_INT + ") Build/CI: 1684228399233, 3, eae94ad2c6742480cd2467591d878475411d929a";
    }

    /**
     * Maps the upload settings to a WorkManager constraint. Mobile data with roaming allowed gives
     * CONNECTED, and mobile data without roaming gives NOT_ROAMING. With mobile data disallowed
     * the result is UNMETERED, whatever the roaming flag says.
     */
    public static final NetworkType getWorkManagerNetworkType(Configuration configuration) {
        if (configuration.getSendOnMobileData()) {
            return configuration.getSendInRoaming() ? NetworkType.CONNECTED : NetworkType.NOT_ROAMING;
        }
        return NetworkType.UNMETERED;
    }

    public static final String headerString(UserType userType) {
        switch (userType) {
            case User:
                return "user";
            case Device:
                return "device";
            default:
                // This branch is reached only if UserType has a constant that is not listed above.
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final long hertzToMillis(int hertz) {
        // Integer division truncates. 60 Hz gives 16 ms, 3 Hz gives 333 ms, and any rate above
        // 1000 Hz gives 0. A hertz value of 0 throws ArithmeticException.
        return 1000L / hertz;
    }

    public static final boolean isMockLocation(Location location) {
        // isMock exists only from API 31, so older versions use the deprecated isFromMockProvider.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    public static final boolean isValid(Location location) {
        // Accepts longitude from -180 to 180 and latitude from -90 to 90, both inclusive, and
        // requires a non-negative accuracy. NaN coordinates fail every comparison and are
        // rejected.
        return (location.getLongitude() >= -180.0d && location.getLongitude() <= 180.0d && location.getLatitude() >= -90.0d && location.getLatitude() <= 90.0d) && location.getAccuracy() >= 0.0f;
    }

    public static final String iso8601(Date date) {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared between
        // threads. Output uses the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    public static final double kphToMps(double kph) {
        // 1 m/s is 3.6 km/h, so 36 km/h gives 10.0 m/s.
        return kph / 3.6d;
    }

    public static final double millisToSec(long millis) {
        return millis / 1000.0d;
    }

    public static final int mpsToKph(int mps) {
        // The cast truncates toward zero, so 5 m/s gives 18 km/h and 3 m/s gives 10 because 10.8
        // is cut off.
        return (int) (mps * 3.6d);
    }

    public static final double nanosToSec(long nanos) {
        return nanos / 1.0E9d;
    }

    public static final int readInt(FileInputStream fileInputStream) throws IOException {
        byte[] bytes = new byte[4];
        // Decodes the four bytes big-endian, the same byte order DataOutputStream.writeInt uses in
        // BinaryFileWriter.
        fileInputStream.read(bytes, 0, 4);
        return toInt(bytes);
    }

    public static final long readLong(FileInputStream fileInputStream) throws IOException {
        byte[] bytes = new byte[8];
        // Decodes the eight bytes big-endian, the same order as DataOutputStream.writeLong.
        fileInputStream.read(bytes, 0, 8);
        return toLong(bytes);
    }

    public static final long secToMillis(double seconds) {
        // The cast truncates, so 1.2345 s gives 1234 ms.
        return (long) (seconds * 1000.0d);
    }

    public static final byte[] toByteArray(int value) {
        return Ints.toByteArray(value);
    }

    public static final byte[] toByteArray(long value) {
        return Longs.toByteArray(value);
    }

    public static final Date toDate(double seconds) {
        // The product is a double before the cast, so fractional seconds survive as milliseconds.
        // For example, 1.5 gives 1500 ms after the epoch.
        return new Date((long) (seconds * 1000));
    }

    public static final DetectorState toDetectorState(int value) {
        // 1 maps to HasGravity, 2 to Oriented, and every other value, including 0 and negatives,
        // to Disoriented.
        return value != 1 ? value != 2 ? DetectorState.Disoriented : DetectorState.Oriented : DetectorState.HasGravity;
    }

    public static final int toInt(byte[] bytes) {
        // Reads the first four bytes big-endian. Guava throws IllegalArgumentException when there
        // are fewer than four.
        return Ints.fromByteArray(bytes);
    }

    public static final String toLogString(Location location) {
        // Shows speed and accuracy with two decimals and the fix time in seconds with three
        // decimals, all in the default locale.
        return "[" + location.getLatitude() + "," + location.getLongitude() + "] speed:" + format(location.getSpeed(), 2) + " accuracy:" + format(location.getAccuracy(), 2) + " hasSpeed:" + location.hasSpeed() + " time:" + format(location.getTime() / 1000.0d, 3);
    }

    public static final long toLong(byte[] bytes) {
        return Longs.fromByteArray(bytes);
    }

    public static final TripState toTripState(int value) {
        // 1 maps to PossiblyStarted, 2 to Started, and anything else to NotStarted.
        return value != 1 ? value != 2 ? TripState.NotStarted : TripState.Started : TripState.PossiblyStarted;
    }

    public static final UserType toUserType(int value) {
        // Treats the int as an ordinal, so reordering the UserType constants changes the mapping.
        // Out-of-range values fall back to User.
        return value >= 0 && value < UserType.values().length ? UserType.values()[value] : UserType.User;
    }
}
