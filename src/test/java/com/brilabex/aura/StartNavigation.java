/*
 * Runs the main screen from start to a running engine and prints what it shows, for reading rather
 * than for asserting. If the screen asks for the downloader, the downloader is run in place and
 * its result handed back before the map is shown. After printing, the screen is closed, and the
 * engine, load and navigation states are printed again to show the shutdown.
 */
package com.brilabex.aura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.downloader.DownloaderActivity;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (not part of the test suite): runs the app in Robolectric with the
 * stand-ins, shows what the main screen holds and that navigation runs, then closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNavigation {

    private static void print(View view, String indent) {
        // Views without an id print none; the others print their resource entry name after "#".
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Sizes are the laid-out width and height, so a view that has not been laid out prints
        // 0x0.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void start() {
        MapEngine engine = MapEngine.ENGINE;
        NaviScreen screen = new NaviScreen();
        screen.create();
        ShadowActivity activity = shadowOf(screen.controller.get());
        ShadowActivity.IntentForResult download = activity.getNextStartedActivityForResult();
        if (download != null) {
            System.out.println("No data folder yet: the downloader extracts the bundled resources");
            Activity downloader = Robolectric.buildActivity(DownloaderActivity.class, download.intent).create().get();
            NaviScreen.waitFor("the downloader", downloader::isFinishing);
            // The downloader's own result code is passed back, so the screen goes on as it would
            // after a real download.
            activity.receiveResult(download.intent, shadowOf(downloader).getResultCode(), null);
        }
        screen.showMap();
        NaviScreen.waitFor("the engine", () -> engine.running);

        System.out.println("Screen " + screen.controller.get().getClass().getSimpleName() + ":");
        print(screen.controller.get().findViewById(android.R.id.content), "  ");
        // The title of the service's last foreground notification shows which notification is up
        // while navigating.
        System.out.println("Notification: " + shadowOf(screen.service).getLastForegroundNotification().extras.getString("android.title"));
        System.out.println("Data folder: " + Utils.getBrilabexDirPath());
        System.out.println("Navigation running: " + BrilabexNaviService.isNaviRunning() + ", engine started with \"" + engine.args.trim() + "\"");

        screen.close();
        System.out.println("Screen closed: engine running " + engine.running + ", engine loaded " + BrilabexMain.isAuraLoaded()
                + ", navigation running " + BrilabexNaviService.isNaviRunning());
    }
}
