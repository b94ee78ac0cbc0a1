/*
 * Replays a recorded location log as if it were live input. start skips a number of leading lines,
 * then a PlayerThread reads lines starting with the chosen provider name or "satellite", splits
 * each on ';', sleeps for the recorded gap between timestamps, and passes provider rows to
 * BrilabexMain as LocationInfo. The provider, fused or GPS, is fixed at construction from
 * settings, and fused rows keep every field 20 columns further right. stop clears mThreadRunning
 * and closes the shared reader, and either one ends the thread.
 */
package com.brilabex.aura.feature.gps;

import android.location.LocationManager;
import android.util.Log;

import com.brilabex.aura.BrilabexApplication;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.clazz.LocationInfo;
import com.brilabex.aura.settings.SettingsIni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class LocationLogPlayer {
    private static final String TAG = "LocationLogPlayer";

    private File mFile;
    /**
     * Shared between the caller's thread, which opens and closes it, and the player thread, which
     * reads it.
     */
    private volatile BufferedReader mReader;
    private int mStartLine;
    private String mProvider;
    private boolean mUseFused;
    /**
     * Timestamp of the previous row played; -1 means no row has been timed yet.
     */
    private double mLastTime = -1.0;
    private volatile boolean mThreadRunning;

    LocationLogPlayer(String filename, int startLine) {
        mFile = new File(filename);
        mStartLine = startLine;
        mUseFused = SettingsIni.getInstance().getUseFusedLocationProvider();
        // The provider name is also the prefix that selects which rows get played.
        mProvider = mUseFused ? LocationProvidersListener.FUSED_LOCATION_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    private class PlayerThread extends Thread {
        private String getNextLine() throws IOException {
            String line;
            // stop() may have dropped the reader since the flag was checked; that ends playback.
            BufferedReader reader = mReader;
            if (reader == null) {
                return null;
            }

            // Matching is by prefix, so any line starting with the provider name or "satellite" is
            // returned and all others are skipped.
            do {
                line = reader.readLine();
                if (line == null) {
                    return null;
                }
            } while (!line.startsWith(mProvider) && !line.startsWith("satellite"));

            return line;
        }

        private double getTimestamp(String[] line) {
            // The timestamp is column 20 for GPS rows and 40 for fused rows. A short or
            // non-numeric row throws here, and run catches that.
            return Double.parseDouble(mUseFused ? line[40] : line[20]);
        }

        private void processGpsLine(String[] line) {
            // A fused row needs at least 41 fields and a GPS row at least 21, since the last field
            // read is index 20 plus the offset.
            int i = mUseFused ? 20 : 0;
            if (line.length < 21 + i) {
                return;
            }
            LocationInfo info = new LocationInfo();

            info.dLng = Double.parseDouble(line[1 + i]);
            info.dLat = Double.parseDouble(line[2 + i]);
            info.dSpd = Double.parseDouble(line[3 + i]);
            info.dCourse = Double.parseDouble(line[4 + i]);
            info.dAlt = Double.parseDouble(line[5 + i]);

            info.dHorizAccur = Double.parseDouble(line[6 + i]);
            info.dVertAccur = Double.parseDouble(line[7 + i]);
            info.dAccur = Double.parseDouble(line[8 + i]);
            info.dHdop = Double.parseDouble(line[9 + i]);
            info.dVdop = Double.parseDouble(line[10 + i]);
            info.dPdop = Double.parseDouble(line[11 + i]);

            info.nYear = Integer.parseInt(line[12 + i]);
            info.nMonth = Integer.parseInt(line[13 + i]);
            info.nDay = Integer.parseInt(line[14 + i]);
            info.nHour = Integer.parseInt(line[15 + i]);
            info.nMinute = Integer.parseInt(line[16 + i]);
            info.nSecond = Integer.parseInt(line[17 + i]);

            info.nSatNum = Integer.parseInt(line[18 + i]);
            info.nFix = Integer.parseInt(line[19 + i]);
            info.dTime = Double.parseDouble(line[20 + i]);
            // The whole-number part of the timestamp is kept as the long time.
            info.lTime = (long) info.dTime;

            if (BrilabexMain.exists()) {
                BrilabexMain.getInstance().GpsSetData(info);
                Log.d(TAG, "Setting location: " + info.dLat + ", " + info.dLng);
            }
        }

        @Override
        public void run() {
            while (mThreadRunning) {
                String nextLine;

                try {
                    nextLine = getNextLine();
                } catch (IOException e) {
                    BrilabexApplication.logException(e);
                    mThreadRunning = false;
                    return;
                }

                // End of file, or a reader dropped by stop, clears the flag; continue then
                // re-tests the loop and exits.
                if (nextLine == null) {
                    mThreadRunning = false;
                    continue;
                }

                // String.split drops trailing empty fields, so a row ending in ';' has fewer
                // fields than it has separators.
                String[] line = nextLine.split(";");

                long sleepMs;
                try {
                    double time = getTimestamp(line);
                    // The first row waits 2000 ms. Later rows wait the recorded gap, so times 12.5
                    // then 13.25 give 750 ms; a row earlier than the one before waits nothing.
                    if (mLastTime < 0.0) {
                        sleepMs = 2000;
                    } else {
                        sleepMs = Math.max(0, Math.round((time - mLastTime) * 1000));
                    }
                    mLastTime = time;
                } catch (Exception e) {
                    // A row with no readable timestamp waits 10 ms and leaves mLastTime unchanged.
                    sleepMs = 10;
                }
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    mThreadRunning = false;
                }

                // Only rows whose first field is exactly the provider are applied; "satellite"
                // rows are still read and timed, so they shape the pacing.
                if (mThreadRunning && line[0].equals(mProvider)) {
                    processGpsLine(line);
                }
            }
        }
    }

    private void startThread() {
        // The flag is set before the thread starts so that its first loop check passes.
        mThreadRunning = true;
        new PlayerThread().start();
    }

    /**
     * Returns false if the file is missing, if it has no more lines than the start count, or if
     * opening or reading fails; otherwise playback is running.
     */
    boolean start() {
        if (!mFile.exists()) {
            Log.e(TAG, "file doesn't exist");
            return false;
        }

        mReader = null;
        try {
            mReader = new BufferedReader(new FileReader(mFile));

            if (mStartLine <= 0) {
                mStartLine = 1;
            }

            for (; mStartLine > 0 && mReader.readLine() != null; mStartLine--);

            // A count left above zero means the end of the file came first.
            if (mStartLine > 0) {
                Log.e(TAG, "start line is higher than number of file lines");
                try {
                    mReader.close();
                    mReader = null;
                } catch (IOException e) {
                    BrilabexApplication.logException(e);
                }
                return false;
            }

            startThread();

            return true;
        } catch (Exception e) {
            BrilabexApplication.logException(e);
            return false;
        }
    }

    void stop() {
        // The flag is cleared first, so the loop exits on its next check. Closing the reader also
        // ends a thread blocked in readLine, because reading a closed BufferedReader throws an
        // IOException that run logs.
        mThreadRunning = false;
        if (mReader != null) {
            try {
                mReader.close();
                mReader = null;
            } catch (IOException e) {
                BrilabexApplication.logException(e);
            }
        }
    }
}
