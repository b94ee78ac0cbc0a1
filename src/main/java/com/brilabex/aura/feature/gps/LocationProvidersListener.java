/*
 * Receives platform and fused location fixes, satellite status and compass or accelerometer
 * events, and passes them to BrilabexMain. Network fixes act only as a fallback: until any other
 * provider reports, a timer on mHandler resends the last network fix every second with its time
 * moved forward. The first non-network fix cancels that timer for good. Once fused fixes have been
 * seen, GPS fixes carry the latest fused timestamp. Logger access is serialized on mLoggerLock,
 * and one compass reading is logged after each logged fix.
 */
package com.brilabex.aura.feature.gps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.clazz.LocationInfo;
import com.brilabex.aura.clazz.SatelliteInfo;
import com.brilabex.aura.clazz.SatelliteInfoArray;

/**
 * Receives platform and Play services fixes, satellite status and sensor events. It forwards them
 * to BrilabexMain and, while logging, to Logger.
 */
class LocationProvidersListener implements LocationListener, SensorEventListener,
        com.google.android.gms.location.LocationListener, GpsStatusListener {
    /**
     * Also used by LocationLogPlayer as the prefix of fused rows in its log files.
     */
    static final String FUSED_LOCATION_PROVIDER = "fused";

    private long m_lLastNetTime;
    /**
     * Changes only when a satellite callback lists at least one satellite, because an empty list
     * never enters the loop.
     */
    private long m_lLastTimeSat;
    /**
     * The fallback tick is 1000 ms, and 60 ticks (60000 ms) is how long a network fix stays
     * usable.
     */
    private static final long TIMER_LOCATION = 1000;
    private static final long TIMER_TIMEOUT = 5000;
    private Handler mHandler;
    public LocationManager mLocationManager = null;
    /**
     * Set on the first non-network fix and never cleared in this class, so the network fallback
     * can start at most until then.
     */
    private boolean m_bHasGps = false;
    private Location m_locLastPos = null;
    private Runnable mRunTimer = null;
    private boolean m_bFusedEnabled = false;
    private Logger mLogger = null;
    /**
     * Set after each logged fix and cleared once a compass reading has been logged.
     */
    private boolean mLogCompass = false;
    private final Object mLoggerLock = new Object();

    /**
     * Time of the latest fused fix, passed on to later GPS fixes; -1 means no fused fix yet.
     */
    private double mLastTime = -1.0;

    private LocationProvidersListener() {
    }

    public LocationProvidersListener(final LocationManager aLocationManager, Handler handler) {
        mLocationManager = aLocationManager;
        mHandler = handler;
    }

    public void onAccuracyChanged(Sensor ignored, int accuracy) {
    }

    @Override
    public void onGpsStarted() {
        if (BrilabexMain.exists())
            BrilabexMain.getInstance().GpsSetStatus(1);
    }

    public void onLocationChanged(final Location location) {
        // Fixes that arrive before Aura is loaded are dropped, including network ones.
        if (!BrilabexMain.isAuraLoaded())
            return;

        String provider = location.getProvider();
        if (provider.compareToIgnoreCase(LocationManager.NETWORK_PROVIDER) == 0) {
            m_locLastPos = location;
            m_lLastNetTime = System.currentTimeMillis();
            // Only one timer runs at a time, and none starts once a non-network fix has arrived.
            if (!m_bHasGps && mRunTimer == null) {
                mRunTimer = new Runnable() {
                    @Override
                    public void run() {
                        // Returning here without reposting stops the timer once a non-network fix
                        // has arrived.
                        if (m_bHasGps)
                            return;
                        try {
                            // The fix is forwarded only within 60 s of the last network fix. After
                            // that the timer keeps posting but stays silent until a new network
                            // fix resets m_lLastNetTime.
                            if (System.currentTimeMillis() - m_lLastNetTime < (TIMER_LOCATION * 60)) {
                                LocationInfo info = new LocationInfo(m_locLastPos);
                                BrilabexMain.getInstance().GpsSetData(info);
                                // Without a satellite update in the last 5000 ms, an array holding
                                // one default SatelliteInfo is sent.
                                if (System.currentTimeMillis() - m_lLastTimeSat > TIMER_TIMEOUT)
                                    BrilabexMain.getInstance().GpsSetSatellites(new SatelliteInfoArray(new SatelliteInfo()));
                            }
                            // Each resend carries a time 1000 ms later than the one before.
                            m_locLastPos.setTime(m_locLastPos.getTime() + TIMER_LOCATION);
                            mHandler.postDelayed(this, TIMER_LOCATION);
                        } catch (Exception e) {
                            BrilabexApplication.logException(e);
                        }
                    }
                };
                // The first tick runs at once on the calling thread, and later ticks come through
                // mHandler.
                mRunTimer.run();
            }
        } else {
            boolean isGps = location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0;
            boolean isFusedProvider = location.getProvider().compareTo(FUSED_LOCATION_PROVIDER) == 0;

            if (isFusedProvider) {
                m_bFusedEnabled = true;
            }

            // Any non-network fix, even from a provider that is not forwarded, ends the network
            // fallback.
            if (mHandler != null && mRunTimer != null) {
                mHandler.removeCallbacks(mRunTimer);
                mRunTimer = null;
            }
            m_bHasGps = true;

            try {
                LocationInfo info = new LocationInfo(location);
                if (isGps || isFusedProvider) {
                    // A GPS fix after fused fixes takes the last fused time, so a fused fix at
                    // 1000.0 followed by a GPS fix sends the GPS fix with time 1000.0.
                    if (isGps && m_bFusedEnabled && mLastTime > 0) {
                        info.lTime = (long) mLastTime;
                        info.dTime = mLastTime;
                    } else if (isFusedProvider) {
                        mLastTime = info.dTime;
                    }

                    BrilabexMain.getInstance().GpsSetData(info);
                }
                // Fixes from every non-network provider are logged, including ones not sent to
                // BrilabexMain.
                synchronized (mLoggerLock) {
                    if (mLogger != null) {
                        mLogger.logProvider(provider, info);
                        mLogCompass = true;
                    }
                }
            } catch (Exception e) {
                BrilabexApplication.logException(e);
            }
        }
    }

    public void onProviderDisabled(String provider) {
        if (BrilabexMain.exists())
            BrilabexMain.getInstance().GpsSetStatus(0);
    }

    public void onProviderEnabled(String provider) {
        if (BrilabexMain.exists())
            BrilabexMain.getInstance().GpsSetStatus(1);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onSatellites(final SatelliteInfoArray satArray) {
        // A satellite counts as in view when its strength is above 0 and as in use when nInUse is
        // 1. Only these counts are logged, while the whole array is forwarded.
        int inView = 0;
        int inUse = 0;

        for (SatelliteInfo satellite: satArray.list()) {
            m_lLastTimeSat = System.currentTimeMillis();
            if (satellite.fStrength > 0)
                inView++;
            if (satellite.nInUse == 1)
                inUse++;
        }

        if (BrilabexMain.exists())
            BrilabexMain.getInstance().GpsSetSatellites(satArray);

        synchronized (mLoggerLock) {
            if (mLogger != null) {
                mLogger.logSatellites(inView, inUse);
            }
        }
    }


    public void onSensorChanged(SensorEvent event) {
        // logging compass heading or accelerometer
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            if (BrilabexMain.exists())
                BrilabexMain.getInstance().GpsSetCompassHeading(event.values[0], event.accuracy);

            synchronized (mLoggerLock) {
                if (mLogCompass && mLogger != null) {
                    // Logs a single heading after each logged fix, so the compass log stays level
                    // with the fix log.
                    mLogger.logCompass(event.values[0], event.accuracy);
                    mLogCompass = false;
                }
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && BrilabexMain.exists()) {
            // Converts m/s² to units of g and flips the sign, so a device lying flat at rest,
            // reading about +9.81 on z, gives about -1.0.
            BrilabexMain.getInstance().AccSetData(-event.values[0] / 9.81f,
                    -event.values[1] / 9.81f,
                    -event.values[2] / 9.81f
            );
        }
    }

    /**
     * While a logger exists, the new folder is ignored.
     */
    void startLogging(String folder) {
        synchronized (mLoggerLock) {
            if (mLogger == null) {
                mLogger = new Logger(folder);
            }
        }
    }

    void stopLogging() {
        // Taking the lock means a log call already in progress finishes before the logger is
        // dropped.
        synchronized (mLoggerLock) {
            mLogger = null;
        }
    }
}
