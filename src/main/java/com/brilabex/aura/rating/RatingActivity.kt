/*
 * Runs a three-screen rating prompt: the ask screen leads to the rate screen on yes or the
 * feedback screen on no, and every button goes through one click handler. The action field records
 * the outcome as the user moves through the screens. It starts as dismiss, becomes
 * feedback-dismiss on reaching the feedback screen, and becomes rate or feedback only when the
 * user follows through. onDestroy then reports the final value to BrilabexMain if an instance
 * exists.
 */
package com.brilabex.aura.rating

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.brilabex.aura.R
import com.brilabex.aura.BrilabexApplication
import com.brilabex.aura.BrilabexMain

/**
 * Rating prompt in steps: ask, then either rate or feedback. The chosen outcome goes to BrilabexMain
 * when the activity is destroyed.
 */
class RatingActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the outcome reported in onDestroy. Leaving from any screen keeps the last value set,
     * so closing the ask screen reports ACTION_DISMISS.
     */
    private var action = ACTION_DISMISS
    private var isActivityPaused = true

    private val feedbackEmailSubject: String
        get() = getString(R.string.com_brilabex_app_name) + " feedback"

    /**
     * action is set to feedback before either attempt, so it stays feedback even if no mail app
     * opened. The first attempt uses SENDTO, and the second uses SEND with an HTML type. The
     * activity finishes in every case.
     */
    private fun leaveFeedback() {
        action = ACTION_FEEDBACK
        try {
            val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackEmailSubject)
            startActivity(mailIntent)
        } catch (ignored: ActivityNotFoundException) {
            try {
                val mailIntent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:$FEEDBACK_EMAIL"))
                mailIntent.setDataAndType(mailIntent.data, "text/html")
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackEmailSubject)
                startActivity(mailIntent)
            } catch (tr: Exception) {
                BrilabexApplication.logException(tr)
            }
        }
        finish()
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no app handles it.
     * Either way the outcome is rate and the activity finishes.
     */
    private fun rateInGooglePlay() {
        action = ACTION_RATE
        val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
        var storeIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            // NO_HISTORY keeps the store out of the back stack once the user leaves it.
            // MULTIPLE_TASK with NEW_DOCUMENT opens the store as a separate task.
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }
        try {
            startActivity(storeIntent)
        } catch (ignored: ActivityNotFoundException) {
            storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName))
            try {
                startActivity(storeIntent)
            } catch (tr: ActivityNotFoundException) {
                BrilabexApplication.logException(tr)
            }
        }
        finish()
    }

    private fun showAsk() {
        setContentView(R.layout.activity_rating_ask)
        findViewById<Button>(R.id.btnAskYes).setOnClickListener(this)
        findViewById<Button>(R.id.btnAskNo).apply {
            setOnClickListener(this@RatingActivity)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    private fun showFeedback() {
        // Reaching this screen alone changes the outcome from dismiss to feedback-dismiss.
        action = ACTION_FEEDBACK_DISMISS
        setContentView(R.layout.activity_rating_feedback)
        findViewById<Button>(R.id.btnFeedbackYes).setOnClickListener(this)
        findViewById<Button>(R.id.btnFeedbackNo).apply {
            setOnClickListener(this@RatingActivity)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    private fun showRate() {
        setContentView(R.layout.activity_rating_rate)
        findViewById<Button>(R.id.btnRateYes).setOnClickListener(this)
        findViewById<Button>(R.id.btnRateNo).apply {
            setOnClickListener(this@RatingActivity)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnAskYes -> showRate()
            R.id.btnAskNo -> showFeedback()
            R.id.btnRateYes -> rateInGooglePlay()
            // Finishing here leaves action as dismiss, because showRate does not change it.
            R.id.btnRateNo -> finish()
            R.id.btnFeedbackYes -> leaveFeedback()
            R.id.btnFeedbackNo -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested before showAsk sets the content view, because window features must be
        // requested before content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        showAsk()
    }

    override fun onDestroy() {
        // If BrilabexMain does not exist, the outcome is not reported anywhere.
        if (BrilabexMain.exists()) {
            BrilabexMain.getInstance().OnRatingResult(action)
        }
        super.onDestroy()
    }

    override fun onPause() {
        isActivityPaused = true
        super.onPause()
    }

    override fun onResume() {
        isActivityPaused = false
        super.onResume()
    }

    companion object {
        const val FEEDBACK_EMAIL = "feedback@mail.example"

        const val ACTION_RATE = 0
        const val ACTION_FEEDBACK = 1
        const val ACTION_DISMISS = 2
        const val ACTION_FEEDBACK_DISMISS = 3
    }
}
