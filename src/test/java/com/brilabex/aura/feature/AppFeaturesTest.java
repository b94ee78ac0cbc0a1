/*
 * Launches the main screen until the engine runs, then calls the engine-facing features directly.
 * The tests cover picking a phone number while a caller blocks, placing a call once its permission
 * is granted, swapping the service's foreground notification for the route one, releasing billing
 * on shutdown and passing an app link to the engine. Each test calls launch() first, because it is
 * the only place features is set.
 */
package com.brilabex.aura.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.NaviScreen;
import com.brilabex.aura.billing.BillingService;
import com.brilabex.aura.engine.MapEngine;
import com.brilabex.aura.feature.hud.LowHudFeature;
import com.brilabex.aura.feature.phone.LowPhoneFeature;
import com.brilabex.aura.utils.GuiUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The features of the screen the engine uses: phone numbers and calls, the route's notification,
 * billing and the app's links.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFeaturesTest {
    private final MapEngine engine = MapEngine.ENGINE;
    /**
     * A fresh screen for each test, closed in tearDown.
     */
    private final NaviScreen screen = new NaviScreen();
    private Activity activity;
    private Features features;

    @After
    public void tearDown() {
        screen.close();
    }

    private void launch() throws Exception {
        screen.makeDataFolder(screen.appDir());
        activity = screen.launch();
        NaviScreen.waitFor("the engine", () -> engine.running);
        features = BrilabexMain.getFeature();
    }

    @Test
    public void thePickedNumberReachesTheWaitingEngine() throws Exception {
        launch();
        // the contacts app's data the picker's answer points to
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Collections.singletonList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        contact.setResults(new Object[][]{{"+420 601 234 567"}});
        // The shadow resolver answers the screen's contact query with this one-row cursor.
        shadowOf(activity.getContentResolver()).setCursor(contact);
        AtomicReference<String> number = new AtomicReference<>();
        // The picker blocks its caller until the pick's result arrives, so it runs on its own
        // thread while the main thread delivers the result.
        Thread caller = new Thread(() -> number.set(features.getPhoneFeature().getPhoneNumberPicker().pickPhoneNumberBlocking()));
        caller.start();
        // TIMED_WAITING shows the caller is parked in the picker, so the pick intent has been
        // started by now.
        NaviScreen.waitFor("the waiting engine", () -> caller.getState() == Thread.State.TIMED_WAITING);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(228, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        // The 5-second bound keeps a lost result from hanging the test; in that case the number
        // stays null and the assertion fails.
        caller.join(5000);
        assertEquals("+420 601 234 567", number.get());
    }

    @Test
    public void aCallIsPlacedOnceItsPermissionIsGranted() throws Exception {
        launch();
        LowPhoneFeature phone = features.getPhoneFeature();
        phone.call("+420601234567");
        // With the permission not yet held, call() asks for it under request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains any activity already started, so the null check below sees only what the denial
        // started.
        shadowOf(activity).getNextStartedActivity();
        String[] call = {Manifest.permission.CALL_PHONE};
        activity.onRequestPermissionsResult(2, call, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The permission is granted on the app as well as in the result, so any check the screen
        // makes passes.
        shadowOf(screen.app).grantPermissions(call);
        activity.onRequestPermissionsResult(2, call, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent placed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, placed.getAction());
        assertEquals("+420601234567", placed.getData().getSchemeSpecificPart());
    }

    private static CharSequence title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void theRouteNotificationTakesTheServicesPlaceWhileEnabled() throws Exception {
        launch();
        LowHudFeature hud = features.getHudFeature();
        Notification standard = shadowOf(screen.service).getLastForegroundNotification();
        // the screen starts with it disabled
        hud.showRouteNotification("In 200 m turn left");
        // The foreground notification is still the very same object, so nothing replaced it.
        assertSame(standard, shadowOf(screen.service).getLastForegroundNotification());

        hud.enableRouteNotification(true);
        hud.showRouteNotification("In 200 m turn left");
        Notification route = shadowOf(screen.service).getLastForegroundNotification();
        // The service now shows exactly the notification GuiUtils keeps as current, titled with
        // the route text.
        assertSame(GuiUtils.getCurrentRouteNotification(), route);
        assertEquals("In 200 m turn left", title(route));

        hud.enableRouteNotification(false);
        // Disabling brings back a notification with the standard title; only the titles are
        // compared, not the objects.
        assertEquals(title(standard), title(shadowOf(screen.service).getLastForegroundNotification()));
    }

    @Test
    public void theBillingServiceIsLetGoWhenTheAppShutsDown() throws Exception {
        launch();
        assertFalse(features.getStoreFeature().isPurchased("maps_europe"));
        assertEquals(1, BillingService.connections());
        screen.close();
        screen.controller = null;
        // Closing the screen shuts the app down and releases the connection.
        assertEquals(0, BillingService.connections());
    }

    @Test
    public void theAppsLinkStartsTheEngineForIt() throws Exception {
        // Set before launch, so the activity starts from this VIEW intent with the app's own
        // scheme.
        screen.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.brilabex.aura://route?to=Praha"));
        launch();
        // The engine is told it was started for a link, and the common feature returns that link
        // unchanged.
        assertTrue(engine.webLink);
        assertEquals("com.brilabex.aura://route?to=Praha", features.getCommonFeature().getLink());
    }
}
