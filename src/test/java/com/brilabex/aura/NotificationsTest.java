/*
 * Robolectric tests of push-message notifications and of the navi service's foreground
 * notification, on a launched screen with a running engine. Handlers are fed a push as a string
 * map, and posted notifications are read back from the shadow NotificationManager. Taps are
 * replayed by passing each notification's saved intent to the existing activity. The analytics
 * lines the engine environment logged are then filtered to check what each dismissal or tap
 * recorded.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brilabex.aura.feature.hud.LowHudFeature;
import com.brilabex.aura.notification.fcm.PromoMessageHandler;
import com.brilabex.aura.notification.fcm.PushRouteMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own screen.
     */
    private final NaviScreen screen = new NaviScreen();
    private ShadowNotificationManager manager;

    @Before
    public void launch() throws Exception {
        // The data folder is made before launch, since the screen starts from it.
        ScreenEnv.debugLog(screen.makeDataFolder(screen.appDir()));
        screen.launch();
        NaviScreen.waitFor("the engine", () -> ScreenEnv.ENGINE.running);
        manager = shadowOf(screen.app.getSystemService(NotificationManager.class));
    }

    @After
    public void close() {
        screen.close();
        ScreenEnv.stop();
    }

    private static Map<String, String> push(String... keyValues) {
        // Arguments alternate key then value, so push("title", "Sale") gives {title=Sale}. An odd
        // count runs past the end of the array.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        return data;
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** What the user's tap opens: the screen, which is there already. */
    private Intent tap(Notification notification) {
        // The saved intent goes to the screen that is already running, as a new intent, rather
        // than opening a new activity.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        screen.controller.newIntent(opened);
        NaviScreen.idle();
        return opened;
    }

    private static List<String> logged(String event) {
        List<String> lines = new ArrayList<>();
        for (String line : ScreenEnv.logged())
            if (line.startsWith("Logging event:'" + event + "'"))
                lines.add(line.substring(line.indexOf("params:")));
        return lines;
    }

    @Test
    public void messagesPostTheirNotificationsAndTapsAndDismissalsAreLogged() throws Exception {
        new PromoMessageHandler(push("title", "Sale", "message", "Maps -50%", "campaign_id", "c7"), screen.app).handleReceived();
        // A promo notification takes id 2.
        Notification promo = manager.getNotification(2);
        assertEquals("Sale", title(promo));
        assertEquals("Maps -50%", promo.extras.getString(Notification.EXTRA_TEXT));
        // Firing the delete intent stands for a swipe-away, and it logs the dismissal first.
        promo.deleteIntent.send();
        NaviScreen.idle();
        // With no url in the push, the tap opens the default action URL.
        assertEquals(PromoMessageHandler.DEFAULT_ACTION_URL, tap(promo).getDataString());
        List<String> promoLog = logged(PromoMessageHandler.PUSH_TYPE);
        assertEquals(2, promoLog.size());
        assertTrue(promoLog.get(0), promoLog.get(0).contains("action=dismissed") && promoLog.get(0).contains("Campaign id=c7"));
        assertTrue(promoLog.get(1), promoLog.get(1).contains("action=opened") && promoLog.get(1).contains("Campaign id=c7"));

        String url = "com.brilabex.aura://route?to=vienna";
        new PushRouteMessageHandler(push("title", "Route", "url", url), screen.app).handleReceived();
        // A route without its url is dropped and takes no id.
        new PushRouteMessageHandler(push("title", "Broken"), screen.app).handleReceived();
        new PushRouteMessageHandler(push("url", url + "2"), screen.app).handleReceived();
        // Route ids count up from 15001, and the dropped message takes none, so the third push
        // gets 15002.
        assertEquals("Route", title(manager.getNotification(15001)));
        // A push without a title uses the default one.
        assertEquals("Brilabex", title(manager.getNotification(15002)));
        assertNull(manager.getNotification(15003));
        tap(manager.getNotification(15002));
        // The tapped route reaches the engine as the link the app was opened with.
        assertEquals(url + "2", BrilabexMain.getFeature().getCommonFeature().getLink());
        // Only the tapped route is logged, as opened while the screen was in the foreground.
        assertEquals("[params:{action=opened_foreground}]", logged(PushRouteMessageHandler.PUSH_TYPE).toString());
    }

    @Test
    public void naviServiceShowsTheRouteNotificationWhileGuidingElseTheDefault() {
        Notification notification = shadowOf(screen.service).getLastForegroundNotification();
        // The service's foreground notification uses id 4275 and, with no route to show, the
        // default title.
        assertEquals(4275, shadowOf(screen.service).getLastForegroundNotificationId());
        assertEquals("Brilabex", title(notification));
        assertEquals(BrilabexNaviActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The core starts with route notifications off; the engine turns them on.
        LowHudFeature hud = BrilabexMain.getFeature().getHudFeature();
        hud.showRouteNotification("Turn right");
        // The route text is ignored while route notifications are off.
        assertEquals("Brilabex", title(shadowOf(screen.service).getLastForegroundNotification()));
        hud.enableRouteNotification(true);
        hud.showRouteNotification("Turn left in 200 m");
        assertEquals("Turn left in 200 m", title(shadowOf(screen.service).getLastForegroundNotification()));
        hud.showRouteNotification(null);
        // Null goes back to the default notification.
        assertEquals("Brilabex", title(shadowOf(screen.service).getLastForegroundNotification()));
    }
}
