/*
 * Keeps the latest view link delivered to the app, for the engine to read later. Each handleIntent
 * call overwrites it, and the field is volatile so a reader on another thread sees the newest
 * value.
 */
package com.brilabex.aura.feature.common;

import android.content.Intent;

/**
 * Links the app was opened with (com.brilabex.aura://...): the engine takes the last one when
 * it was started with -i.
 */
public class LowCommonFeature {
    private volatile String mLink = null;

    /**
     * true when the intent carries a link for the engine.
     */
    public boolean handleIntent(Intent intent) {
        // Anything other than a VIEW intent with data leaves the previous link in place.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
            return false;
        mLink = intent.getData().toString();
        return true;
    }

    /** Read by the engine. */
    public String getLink() {
        return mLink;
    }
}
