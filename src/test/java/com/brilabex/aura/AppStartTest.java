/*
 * Robolectric checks on what the application sets up at start. Its uncaught-exception handler
 * becomes the process default and records crashes that CrashStats counts. WorkManager comes from
 * the application's own configuration. The manifest declares the job service that uploads are
 * scheduled through, and the CALL_PHONE permission.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.brilabex.aura.errorhandling.CrashStats;
import com.brilabex.driving.core.report.UploadTripWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainProcessInstallsTheCrashHandlerAndConfiguresWorkManager() {
        BrilabexApplication app = (BrilabexApplication) RuntimeEnvironment.getApplication();

        // The check is for the same instance, not an equal one, because the handler the app keeps
        // must be the one the runtime will call.
        assertSame(app.getMExcHandler(), Thread.getDefaultUncaughtExceptionHandler());
        app.getMExcHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        // The crash is counted within a 60,000 ms window, so a count of exactly one also shows
        // that nothing else was recorded in that window.
        assertEquals(1, new CrashStats(app).recentCrashesCount(60_000));

        // Initialised on demand from the Application's configuration (no startup provider runs).
        assertNotNull(WorkManager.getInstance(app));
    }

    @Test
    public void theManifestDeclaresTheJobServiceOfAnUploadAndThePermissionOfACall() throws Exception {
        BrilabexApplication app = (BrilabexApplication) RuntimeEnvironment.getApplication();
        // This app's own WorkManager (not one an earlier test left), doing its work at once.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, app.getWorkManagerConfiguration(),
                new WorkManagerTaskExecutor(Runnable::run), true));
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(UploadTripWorker.class));
        // The first pending job is taken as the upload's. An empty list would fail here with
        // IndexOutOfBoundsException.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        PackageManager pm = app.getPackageManager();
        // getServiceInfo reads the manifest entry of the job's service. That entry must require
        // BIND_JOB_SERVICE for the scheduler to bind it.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, pm.getServiceInfo(job.getService(), 0).permission);
        assertTrue(Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.CALL_PHONE));
    }
}
