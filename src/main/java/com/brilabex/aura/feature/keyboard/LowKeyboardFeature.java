/*
 * The on-screen keyboard operations the engine calls: editing characters, choosing the edit field,
 * string mode and layout, binding a view, and showing or hiding the keyboard. createInstance
 * always returns LowKeyboardFeatureBase, built with the given context and handler.
 */
package com.brilabex.aura.feature.keyboard;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public abstract class LowKeyboardFeature {

    public static LowKeyboardFeature createInstance(Context context, Handler handler) {
        return new LowKeyboardFeatureBase(context, handler);
    }

    /**
     * The base constructor stores neither argument.
     */
    protected LowKeyboardFeature(Context context, Handler handler) {
    }

    public abstract void appendChar(int character);
    public abstract void removeLastChar();
    public abstract void setEditNumber(KbEditText edit);
    public abstract void setEditText(KbEditText edit);
    public abstract void setEditString(boolean bIsName, String defaultValue);
    public abstract void setKeyboardLayout(long nLayout);
    public abstract void setSurface(View view);
    public abstract void showKeyboard(boolean show);
}
