/*
 * Robolectric tests of crash handling and analytics consent. Crashes are raised through the
 * process's default uncaught-exception handler. StartupErrorChecker is fed each start through
 * onStartup, and whether that start was done before a crash decides whether settings.dat is
 * deleted. The deletion happens either through the static call or when the screen launches the
 * engine. The analytics test builds a fresh AnalyticsLogging for every check, so each check
 * re-reads the shared settings.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brilabex.aura.analytics.AnalyticsLogger;
import com.brilabex.aura.analytics.AnalyticsLogging;
import com.brilabex.aura.analytics.ExponeaLogger;
import com.brilabex.aura.errorhandling.CrashStats;
import com.brilabex.aura.errorhandling.StartupErrorChecker;
import com.brilabex.aura.helpers.CrashlyticsHelper;
import com.brilabex.aura.settings.SettingsShared;
import com.brilabex.aura.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashesAndAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        ScreenEnv.stop();
        SettingsShared.destroy();
    }

    /** Uncaught exceptions, as the app's handler gets them, a little after what came before. */
    private static void crash(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            // Goes through whatever handler is installed as the default, which is the one the
            // application set at start.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + i));
        }
    }

    private StartupErrorChecker checker() {
        // The activity is only built, not taken through its lifecycle. Idling the main looper the
        // checker receives is what lets a start count as done.
        return new StartupErrorChecker(Robolectric.buildActivity(Activity.class).get(), Looper.getMainLooper());
    }

    @Test
    public void crashesAtStartupAreLoggedAndResetTheEngineSettingsBeforeItStarts() throws Exception {
        NaviScreen screen = new NaviScreen();
        // The settings file sits in the ini folder of the data folder that the screen will launch
        // from.
        File settings = new File(screen.makeDataFolder(screen.appDir()), Utils.getIniFilesDir() + "/settings.dat");
        assertTrue(settings.createNewFile());
        // The last start crashed before it was done, and so did the two before it.
        checker().onStartup();
        crash(3);
        assertTrue(new CrashStats(app).recentCrashesCount(60_000) >= 3);
        // Each crash writes a log file, and the first one listed must hold the exception's name
        // and message.
        File[] logs = Utils.getCrashlogsDir(app).listFiles();
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: crash"));

        screen.launch();
        NaviScreen.waitFor("the engine", () -> ScreenEnv.ENGINE.running);
        // The launch deleted the file before the engine ran, because the last start never
        // finished.
        assertFalse(settings.exists());
        screen.close();
    }

    @Test
    public void onlyAStartThatCrashedBeforeItWasDoneResetsAndOnce() throws Exception {
        File settings = new File(app.getFilesDir(), "data/" + Utils.getIniFilesDir() + "/settings.dat");
        settings.getParentFile().mkdirs();
        assertTrue(settings.createNewFile());
        // Points the app at the data folder, so the checker's static delete looks in this ini
        // folder.
        Utils.setBrilabexDirPath(settings.getParentFile().getParent());

        checker().onStartup();
        // Idling the main looper past its delayed work is what marks this start as done.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Crashes while the app was in use, after its start was done
        crash(3);
        // The next start sees only crashes that came after a finished start, so nothing is
        // deleted.
        checker().onStartup();
        StartupErrorChecker.deleteSettingsDatIfNeeded();
        assertTrue(settings.exists());

        // The start just recorded was never idled, so this crash counts as one before it was done.
        crash(1);
        checker().onStartup();
        StartupErrorChecker.deleteSettingsDatIfNeeded();
        assertFalse(settings.exists());
        // A second delete for the same crashed start leaves a new file alone, so the reset happens
        // once.
        assertTrue(settings.createNewFile());
        StartupErrorChecker.deleteSettingsDatIfNeeded();
        assertTrue(settings.exists());
    }

    private List<AnalyticsLogger> loggers() {
        // A new AnalyticsLogging on every call, so each list reflects the settings as they are
        // now.
        return new AnalyticsLogging(app).getLoggers();
    }

    @Test
    public void analyticsServicesGetEventsUnlessTheSharedSettingsLackAConsent() {
        // With no SettingsShared instance, both loggers are on, in a fixed order.
        SettingsShared.destroy();
        List<AnalyticsLogger> loggers = loggers();
        assertEquals(2, loggers.size());
        assertTrue(loggers.get(0) instanceof ExponeaLogger && loggers.get(1) instanceof CrashlyticsHelper);

        SettingsShared.initInstance(app);
        // A fresh instance with neither flag gives no loggers. bool3 alone still gives none, and
        // only bool0 brings both back.
        assertTrue(loggers().isEmpty());
        // commit() writes synchronously, so the next list already sees the flag.
        app.getSharedPreferences("SettingsShared", Context.MODE_PRIVATE).edit().putBoolean("bool3", true).commit();
        assertTrue(loggers().isEmpty());
        app.getSharedPreferences("SettingsShared", Context.MODE_PRIVATE).edit().putBoolean("bool0", true).commit();
        assertEquals(2, loggers().size());
    }
}
