/*
 * Hosts the navigation screen. onCreate sets window flags, runs the startup error check, requests
 * an FCM token and logs any notification open. It then inflates the layout, builds the activity
 * core and a texture view that shares that core, and starts navigation. Dialog, key, lifecycle,
 * permission and result callbacks are passed to the core, with the base class as a fallback for
 * dialogs and keys. getActivityCore creates the core on demand, so a callback that arrives while
 * the field is null still has a core to call.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brilabex.aura.errorhandling.StartupErrorChecker;
import com.brilabex.aura.helpers.FacebookHelper;
import com.brilabex.aura.helpers.FcmHelper;
import com.brilabex.aura.settings.SettingsShared;
import com.brilabex.aura.utils.GuiUtils;

public class BrilabexNaviActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The core handles the result before the base activity does.
        getActivityCore().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android only accepts requestWindowFeature
        // before content is added.
        setWindowFlags();

        StartupErrorChecker errorChecker = new StartupErrorChecker(this, getMainLooper());
        errorChecker.onStartup();

        FcmHelper.requestToken(this);
        // The flag is false for the launch intent here and true for intents delivered later
        // through onNewIntent.
        GuiUtils.logNotificationOpened(this, getIntent(), false);

        setContentView(R.layout.main);

        // The core must exist before the texture view, which is built with it, so the view and the
        // activity share one instance.
        mActivityCore = new BrilabexActivityCore(this);
        BrilabexTextureView texture = new BrilabexTextureView(this, mActivityCore);
        final ViewGroup layout = findViewById(R.id.container);
        layout.addView(texture);

        // The core gets the texture before startNavi is called on it.
        mActivityCore.onCreate(texture);
        mActivityCore.startNavi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The core gets the first chance; a null result means it did not create this id, so the
        // framework default is used.
        Dialog retVal = getActivityCore().onCreateDialog(id);

        if (retVal == null) {
            retVal = super.onCreateDialog(id);
        }

        return retVal;
    }

    @Override
    protected void onDestroy() {
        getActivityCore().onDestroy();
        // Clearing the field means any later callback gets a new core from getActivityCore.
        mActivityCore = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet;
        // Only keys that the core claims through isKeyDown are routed to it; all others get the
        // default Activity handling.
        if (getActivityCore().isKeyDown(keyCode, event)) {
            bRet = getActivityCore().onKeyDown(keyCode, event);
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }

        return bRet;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bRet;
        // Same routing rule as onKeyDown, using isKeyUp to decide.
        if (getActivityCore().isKeyUp(keyCode, event)) {
            bRet = getActivityCore().onKeyUp(keyCode, event);
        } else {
            bRet = super.onKeyUp(keyCode, event);
        }

        return bRet;
    }

    @Override
    public void onLowMemory() {
        getActivityCore().onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        GuiUtils.logNotificationOpened(this, intent, true);
        getActivityCore().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        getActivityCore().onPause();

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first and the core then adjusts it, which is the
        // reverse of the order in onActivityResult.
        super.onPrepareDialog(id, dialog);

        getActivityCore().onPrepareDialog(id, dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getActivityCore().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getActivityCore().onResume();

        SettingsShared settings = SettingsShared.getInstance();
        // getInstance can return null, so the settings are read only when an instance exists; the
        // app is activated only when both flags are true.
        if (settings != null) {
            if (settings.getBoolean(0) && settings.getBoolean(3)) {
                FacebookHelper.activateApp(getApplication());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getActivityCore().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getActivityCore().onStop();
    }

    /**
     * Set in onCreate, cleared in onDestroy, and recreated on demand by getActivityCore.
     */
    private BrilabexActivityCore mActivityCore = null;

    /**
     * Lazy creation keeps every forwarding callback free of null checks, even after onDestroy has
     * cleared the field.
     */
    private BrilabexActivityCore getActivityCore() {
        if (mActivityCore == null) {
            mActivityCore = new BrilabexActivityCore(this);
        }
        return mActivityCore;
    }

    private void setWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keeps the display awake for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen is applied only when the stored preference asks for it.
        if (BrilabexPreferences.getFullscreen(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
