package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.work.WorkManager;

import com.brilabex.aura.errorhandling.CrashStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainProcessInstallsTheCrashHandlerAndConfiguresWorkManager() {
        BrilabexApplication app = (BrilabexApplication) RuntimeEnvironment.getApplication();

        assertSame(app.getMExcHandler(), Thread.getDefaultUncaughtExceptionHandler());
        app.getMExcHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(1, new CrashStats(app).recentCrashesCount(60_000));

        // Initialised on demand from the Application's configuration (no startup provider runs).
        assertNotNull(WorkManager.getInstance(app));
    }
}
