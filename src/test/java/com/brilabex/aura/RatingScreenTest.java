/*
 * Drives the two-step rating screen through every button path and checks what each path opens and
 * which outcome it reports to the shared engine. Each test starts the engine through ScreenEnv so
 * the rating screen has an engine to report to. rate() builds the screen, clicks the given buttons
 * and returns the intent the screen launched.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilabex.aura.rating.RatingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RatingScreenTest {

    @Before
    public void start() {
        // startEngine also clears ENGINE.events, so each test's list starts empty.
        ScreenEnv.startEngine();
    }

    @After
    public void stop() {
        ScreenEnv.stop();
    }

    /** Clicks through the steps; returns what the screen opened, after it is destroyed. */
    private static Intent rate(int... buttons) {
        ActivityController<RatingActivity> controller = Robolectric.buildActivity(RatingActivity.class).setup();
        RatingActivity rating = controller.get();
        for (int button : buttons)
            rating.findViewById(button).performClick();
        // Every tested path closes the screen after its second click.
        assertTrue(rating.isFinishing());
        Intent opened = shadowOf(rating).getNextStartedActivity();
        // The tests read ENGINE.events only after this full teardown has run.
        controller.pause().stop().destroy();
        return opened;
    }

    @Test
    public void askThenRateOpensTheStorePageAndTellsTheEngine() {
        Intent store = rate(R.id.btnAskYes, R.id.btnRateYes);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brilabex.aura", store.getDataString());
        // Rating through the store path is reported as outcome 0.
        assertEquals(Arrays.asList("rating 0"), ScreenEnv.ENGINE.events);
    }

    @Test
    public void feedbackOpensMailAndEachWayOutHasItsOutcome() {
        Intent mail = rate(R.id.btnAskNo, R.id.btnFeedbackYes);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + RatingActivity.FEEDBACK_EMAIL, mail.getDataString());
        assertEquals("Brilabex feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        rate(R.id.btnAskYes, R.id.btnRateNo);
        rate(R.id.btnAskNo, R.id.btnFeedbackNo);
        // The outcomes follow the order of the calls: feedback yes gives 1, rate no gives 2 and
        // feedback no gives 3. The list grows across calls because events are cleared only in
        // start().
        assertEquals(Arrays.asList("rating 1", "rating 2", "rating 3"), ScreenEnv.ENGINE.events);
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensOnTheWeb() {
        // With activity checking on, Robolectric's startActivity throws when nothing resolves the
        // intent. Only an http VIEW handler is registered, so the market link has no target and
        // the screen opens the web address instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.brilabex.aura",
                rate(R.id.btnAskYes, R.id.btnRateYes).getDataString());
    }
}
