/*
 * An EditText that passes two controls on to a SimpleTextWatcher: whether typed text is sent, and
 * text resets received through OnEditTextResetListener. Before a watcher is set, both are ignored.
 */
package com.brilabex.aura.feature.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A hidden edit field whose typing the keyboard feature sends to the engine through its watcher.
 */
public class KbEditText extends EditText implements OnEditTextResetListener {
    /**
     * Null until setTextWatcher runs; every forwarding method checks for that.
     */
    private SimpleTextWatcher mTextWatcher;

    public KbEditText(Context context) {
        super(context);
    }

    public KbEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setTextWatcher(SimpleTextWatcher watcher) {
        mTextWatcher = watcher;
    }

    /**
     * Whether text changes are sent to the engine.
     */
    void setSendChars(boolean send) {
        if (mTextWatcher != null)
            mTextWatcher.setSendChars(send);
    }

    @Override
    public void onTextReset() {
        if (mTextWatcher != null)
            mTextWatcher.onTextReset();
    }
}
