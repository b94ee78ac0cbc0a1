/*
 * Copies an android Location into public fields the engine reads, splitting the fix time into UTC
 * calendar parts and seconds. Fields the Location cannot supply stay 0: the dilution values
 * always, and dVertAccur before Android O or when no vertical accuracy is set.
 */
package com.brilabex.aura.clazz;

import android.location.Location;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One position fix as the engine reads it. Times are UTC; dTime is in seconds and lTime is its
 * whole part.
 */
public class LocationInfo {
    public double dLng, dLat, dSpd, dCourse, dAlt;
    public double dHorizAccur, dVertAccur, dAccur, dHdop, dVdop, dPdop;
    public int nYear, nMonth, nDay, nHour, nMinute, nSecond;
    public int nSatNum, nFix;
    public double dTime;
    public long lTime;

    public LocationInfo() {
    }

    public LocationInfo(Location location) {
        dLng = location.getLongitude();
        dLat = location.getLatitude();
        dSpd = location.getSpeed();
        dCourse = location.getBearing();
        dAlt = location.getAltitude();
        dHorizAccur = location.getAccuracy();
        // dAccur and dHorizAccur both carry the horizontal accuracy in meters.
        dAccur = location.getAccuracy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            dVertAccur = location.getVerticalAccuracyMeters();
        }

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(location.getTime());
        nYear = c.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added and January becomes 1.
        nMonth = c.get(Calendar.MONTH) + 1;
        nDay = c.get(Calendar.DAY_OF_MONTH);
        nHour = c.get(Calendar.HOUR_OF_DAY);
        nMinute = c.get(Calendar.MINUTE);
        nSecond = c.get(Calendar.SECOND);

        // The count comes from the "satellites" extra; a missing key also gives 0.
        nSatNum = location.getExtras() != null ? location.getExtras().getInt("satellites") : 0;
        // 3 = 3D fix (with altitude), 2 = 2D fix
        nFix = location.hasAltitude() ? 3 : 2;
        // Example: a time of 1500 ms gives dTime 1.5 and lTime 1.
        dTime = location.getTime() / 1000.0;
        lTime = (long) dTime;
    }
}
