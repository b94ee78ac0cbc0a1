/*
 * Shared setup for the screen tests. startEngine and stop bracket each test, debugLog points the
 * app at a data folder whose settings turn on analytics logging, and logged() reads those lines
 * back from Robolectric's log. Tests call stop in their @After method so the engine and the data
 * path do not carry into the next test.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brilabex.aura.analytics.AnalyticsLogging;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the other screens find on a device: the engine the main screen has started (with its
 * analytics), and a data folder whose settings.ini turns on the analytics debug log, the one
 * place where logged events can be read back (the analytics services are not here).
 */
final class ScreenEnv {
    static final MapEngine ENGINE = MapEngine.ENGINE;

    static void startEngine() {
        // get() alone creates the activity object without running its lifecycle; it serves only as
        // the activity passed to initInstance and as the source of the application context.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        BrilabexMain.initInstance(host, new Handler(Looper.getMainLooper()));
        BrilabexMain.getFeature().getSystemFeature().setAnalyticsLogger(new AnalyticsLogging(host.getApplicationContext()));
        // Clearing here gives every test an empty event list on the singleton engine.
        ENGINE.events.clear();
    }

    /** Turns the debug log on in the data folder dir, which becomes the current one. */
    static File debugLog(File dir) throws IOException {
        File ini = new File(dir, Utils.getIniFilesDir());
        ini.mkdirs();
        Files.write(new File(ini, "settings.ini").toPath(), "m_bAndroidDebug=1\n".getBytes());
        Utils.setBrilabexDirPath(dir.getAbsolutePath());
        return dir;
    }

    /** The analytics debug lines: "Logging event:'name' type:Event params:{...}". */
    static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnalyticsLogging.TAG))
            lines.add(item.msg);
        return lines;
    }

    static void stop() {
        BrilabexMain.clean();
        // Resetting the path to null keeps a data folder set by debugLog from carrying into later
        // tests.
        Utils.setBrilabexDirPath(null);
    }
}
