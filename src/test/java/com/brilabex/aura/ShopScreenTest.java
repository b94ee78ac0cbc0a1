/*
 * Drives the shop web screen through its WebViewClient. A thank-you page logs the purchase to
 * analytics, and the engine hears that the purchase is done only when the done link is followed or
 * the user backs out after thanks. start() gives every test the engine and a debug-logging data
 * folder, so ScreenEnv.logged() can read the analytics lines.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brilabex.aura.web.ShopWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopScreenTest {
    private static final String SHOP = "https://shop.example/en/store";
    private static final String THANKS = "https://shop.example/en/payment-result/42?params=";
    /**
     * The single engine event the tests expect once a purchase is finished.
     */
    private static final List<String> PURCHASE_DONE = Arrays.asList("command 31606 0 0");

    @Before
    public void start() throws Exception {
        ScreenEnv.startEngine();
        ScreenEnv.debugLog(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data"));
    }

    @After
    public void stop() {
        ScreenEnv.stop();
    }

    private static ShopWebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopWebActivity.class);
        // With a null url the intent carries no data; the last test shows that the screen then
        // finishes without building its web view.
        if (url != null)
            intent.setData(Uri.parse(url));
        return Robolectric.buildActivity(ShopWebActivity.class, intent).setup().get();
    }

    private static WebViewClient client(ShopWebActivity shop) {
        // The shadow returns the client the activity installed, so calls on it run the screen's
        // own URL handling.
        return shadowOf((WebView) shop.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void paymentIsLoggedAndTheDoneLinkTellsTheEngine() {
        ShopWebActivity shop = open(SHOP);
        WebView web = shop.findViewById(R.id.webview);
        assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
        assertEquals(SHOP, ((TextView) shop.findViewById(R.id.toolbar_url)).getText().toString());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.progress).getVisibility());
        assertTrue(ShopWebActivity.isInForeground());

        // The product list travels as URL-encoded JSON after params=.
        String thanks = THANKS + Uri.encode("[{\"id\":\"p1\",\"title\":\"Maps\",\"price\":\"9.99\",\"currency\":\"EUR\"}]");
        // Returning true means the client took this URL over; it then loads the URL into the web
        // view itself, as the next assertion shows.
        assertTrue(client(shop).shouldOverrideUrlLoading(web, thanks));
        assertEquals(thanks, shadowOf(web).getLastLoadedUrl());
        String line = ScreenEnv.logged().get(0);
        assertTrue(line, line.startsWith("Logging event:'product_purchased' type:Event"));
        assertTrue(line, line.contains("productId=p1") && line.contains("price=9.99") && line.contains("method=webview"));
        // The engine decides what was bought, once the shop is done.
        assertTrue(ScreenEnv.ENGINE.events.isEmpty());

        // The app's own scheme marks the shop's last step.
        client(shop).shouldOverrideUrlLoading(web, "com.brilabex.aura://done");
        assertEquals(PURCHASE_DONE, ScreenEnv.ENGINE.events);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void backTellsTheEngineOnlyAfterThanksAndNoUrlCloses() {
        ShopWebActivity shop = open(SHOP);
        // Backing out before any thank-you page closes the screen without telling the engine.
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
        assertTrue(ScreenEnv.ENGINE.events.isEmpty());

        shop = open(SHOP);
        // Unreadable purchase details log nothing, but the payment is still done.
        client(shop).shouldOverrideUrlLoading(shop.findViewById(R.id.webview), THANKS + "oops");
        assertTrue(ScreenEnv.logged().isEmpty());
        shop.onBackPressed();
        // After a thank-you page, even one whose details could not be parsed, going back reports
        // the finished purchase.
        assertEquals(PURCHASE_DONE, ScreenEnv.ENGINE.events);

        shop = open(null);
        assertTrue(shop.isFinishing());
        assertNull(shop.findViewById(R.id.webview));
        // The screen opened without a URL added no event, so the list still holds the single
        // earlier one.
        assertEquals(PURCHASE_DONE, ScreenEnv.ENGINE.events);
    }
}
