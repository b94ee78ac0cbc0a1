/*
 * Hosts a full-screen shop page in a WebView, starting from the URL in the launching intent and
 * showing it in the toolbar until the page finishes loading. Every navigation is intercepted and
 * reloaded in the same WebView. A payment-result URL marks the purchase finished and logs each
 * product listed in its "params" query. A "://done" URL, or going back after a payment result,
 * posts the purchase-done command to BrilabexMain and closes the screen. A static flag tracks
 * whether the activity is alive.
 */
package com.brilabex.aura.web

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brilabex.aura.R
import com.brilabex.aura.BrilabexApplication
import com.brilabex.aura.BrilabexMain
import com.brilabex.aura.analytics.AnalyticsLogger
import com.brilabex.aura.helpers.FacebookHelper
import com.brilabex.aura.helpers.FirebaseAnalyticsHelper
import org.json.JSONArray
import org.json.JSONException
import java.util.regex.Pattern

class ShopWebActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var toolbarUrl: TextView
    private lateinit var webView: WebView
    /**
     * Set once a payment-result URL is seen, so that back navigation then reports the purchase as
     * done.
     */
    private var mIsFinished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the intent check; onDestroy clears it again.
        isInForeground = true

        // turn on fullscreen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // With no data URI there is nothing to show, so the activity finishes before the layout is
        // inflated and the lateinit views stay unset.
        val url = intent?.data ?: run {
            finish()
            return
        }

        setContentView(R.layout.activity_shop)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        toolbarUrl = findViewById<TextView>(R.id.toolbar_url)
        progressBar = findViewById<ProgressBar>(R.id.progress)

        webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, i_sUrl: String?) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, i_sUrl)
            }

            override fun shouldOverrideUrlLoading(view: WebView, i_sUrl: String?): Boolean {
                // A null URL is left to the WebView's default handling.
                val url = i_sUrl ?: return false
                if (sThankYouPageUrlPattern.matcher(url).matches()) {
                    // purchase done and confirmed by payment gateway
                    mIsFinished = true
                    handleEshopPurchaseDone(url)
                }

                // This check also runs after a payment-result match, so a result URL is logged and
                // then loaded like any other page.
                if (url.contains("com.brilabex.aura://done") ||
                    url.contains(webView.context.packageName + "://done")) {
                    // activity closed and continue in purchase flow
                    purchaseDone()
                } else {
                    // Returning true after loading here keeps all navigation inside this WebView,
                    // but the toolbar URL text is not updated.
                    webView.loadUrl(url)
                }

                return true
            }
        }
        loadUrl(url.toString())
    }

    private fun handleEshopPurchaseDone(i_sUrl: String) {
        try {
            // extract params from payment result url
            val sParamsString = Uri.parse(i_sUrl).getQueryParameter("params")
            // A missing or empty "params" value skips logging, and the page still loads.
            if (TextUtils.isEmpty(sParamsString)) {
                return
            }

            // Expects an array of objects, each with string id, title, price and currency keys. A
            // missing key throws and stops logging for the remaining products.
            val paramsJsonArray = JSONArray(sParamsString)
            for (i in 0 until paramsJsonArray.length()) {
                val product = paramsJsonArray.getJSONObject(i)

                val productPrice = product.getString("price")
                val productCurrency = product.getString("currency")

                logEvent(
                    product.getString("id"),
                    product.getString("title"),
                    productPrice,
                    productCurrency,
                    "webview")
            }
        } catch (e: JSONException) {
            // Parse failures are reported and swallowed, so navigation is not interrupted.
            BrilabexApplication.logException(e)
        } catch (e: UnsupportedOperationException) {
            BrilabexApplication.logException(e)
        }
    }

    private fun loadUrl(i_sUrl: String) {
        webView.loadUrl(i_sUrl)
        toolbarUrl.text = i_sUrl
        progressBar.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // purchaseDone calls finish(), and super.onBackPressed then still runs.
        if (mIsFinished) {
            purchaseDone()
        }
        super.onBackPressed()
    }

    private fun purchaseDone() {
        // The command is posted only when the main instance exists, but the activity finishes in
        // either case.
        if (BrilabexMain.exists()) {
            BrilabexMain.getInstance().PostCommand(ID_PURCHASE_DONE, 0, 0)
        }
        finish()
    }

    override fun onDestroy() {
        isInForeground = false
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var isInForeground = false
        private const val ID_PURCHASE_DONE = 31606

        /*
         * Logs a product purchase event to the analytics loggers.
         *
         * @param productId product id
         * @param title product title
         * @param price price
         * @param currency currency (ISO 4217)
         * @param method method of payment (webview/billing)
         */
        @JvmStatic
        fun logEvent(
            productId: String,
            title: String,
            price: String,
            currency: String,
            method: String
        ) {
            val params = hashMapOf(
                "productId" to productId,
                "title" to title,
                "price" to price,
                "currency" to currency,
                "method" to method
            )

            if (BrilabexMain.exists()) {
                BrilabexMain.getFeature().systemFeature.logEvent(
                    EVENT_PRODUCT_PURCHASED,
                    params,
                    AnalyticsLogger.EventType.Event
                )
            }
            // A price that is not a plain number is sent as 0.0. For example, "9,99" becomes 0.0,
            // while the params map keeps the original string.
            FacebookHelper.logPurchase(price.toDoubleOrNull() ?: 0.0, currency, params)
            FirebaseAnalyticsHelper.logPurchase(price.toDoubleOrNull() ?: 0.0, currency)
        }

        private const val EVENT_PRODUCT_PURCHASED = "product_purchased"
        /**
         * Group 1 is everything before the two-letter segment, group 2 is the numeric id, and the
         * query string is optional.
         */
        private const val REGEX_THANKYOUPAGE_URL = "(.+)/[a-z]{2}/payment-result/([0-9]+)(\\?.*)?"
        private val sThankYouPageUrlPattern = Pattern.compile(REGEX_THANKYOUPAGE_URL)
    }
}
