/*
 * Offers key events to the activity core first: when isKeyDown or isKeyUp says the core wants the
 * key, the core's handler result is returned, and otherwise the default TextureView handling runs.
 * With a null core, every key goes to the default handling.
 */
package com.brilabex.aura;

import android.content.Context;
import android.view.KeyEvent;
import android.view.TextureView;

/**
 * The view the engine draws the map into. Keys reaching it while it has the focus go to the
 * activity core like the activity's own.
 */
public class BrilabexTextureView extends TextureView {
    private final BrilabexActivityCore mCore;

    public BrilabexTextureView(Context context, BrilabexActivityCore core) {
        super(context);
        mCore = core;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mCore != null && mCore.isKeyDown(keyCode, event))
            return mCore.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mCore != null && mCore.isKeyUp(keyCode, event))
            return mCore.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }
}
