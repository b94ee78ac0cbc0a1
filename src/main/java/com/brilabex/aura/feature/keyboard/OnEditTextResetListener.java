/*
 * Notified when an edit field's text has been reset, as KbEditText is.
 */
package com.brilabex.aura.feature.keyboard;

public interface OnEditTextResetListener {
    void onTextReset();
}
