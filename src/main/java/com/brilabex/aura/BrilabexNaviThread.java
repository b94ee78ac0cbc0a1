/*
 * Runs the native navigation main loop on its own thread. run builds a command-line string from
 * the working directory set by setPath, then adds -i when web linking is on, -s when
 * BrilabexService is bound, and -r with the surface size. It passes the string to HelperWinMain.
 * When that call returns, the thread sends the exit event, finishes the GL surface and broadcasts
 * finish through the service. setPath and setWebLink take effect only if they are called before
 * start.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.brilabex.aura.errorhandling.StartupErrorChecker;
import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.Utils;

public class BrilabexNaviThread extends Thread {

    public BrilabexNaviThread(BrilabexNaviService service) {
        m_service = service;
        this.setName("BrilabexNaviThread");
    }

    /**
     * Returns false when there is no activity or no intent; otherwise it reads the
     * background-start extra, which defaults to false.
     */
    private boolean shouldGoToBackground() {
        Activity activity = BrilabexMain.getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();

            if (intent != null) {
                return intent.getBooleanExtra(BrilabexActivityCore.EXTRA_BACKGROUND_START, false);
            }
        }

        return false;
    }

    @Override
    public void run() {
        // Returns with no exit event and no finish broadcast.
        if (!BrilabexMain.isAuraLoaded()) {
            Log.e("BrilabexNaviThread", "Brilabex Aura is not loaded!");
            return;
        }

        StartupErrorChecker.deleteSettingsDatIfNeeded();

        /*
         * Set the software renderer if requested:
         */
        boolean fileExist = FileUtils.fileExists(Utils.getBrilabexDirPath() + "/" + Utils.getIniFilesDir() + "/sw3d.file");
        // The software renderer is chosen by whether the marker file exists, not by what it
        // contains.
        if (fileExist) {
            BrilabexMain.getInstance().SetSwRenderer(true);
        }

        if (m_webLink) {
            m_strArgs += " -i";
        }

        if (BrilabexService.isBound()) {
            m_strArgs += " -s";
        }

        // The flag is reset before the native loop starts.
        BrilabexService.sAppExitCalled = false;

        String output = " -r";
        final View surface = BrilabexMain.getFeature().getGlFeature().getSurface(true);
        if (shouldGoToBackground()) {
            BrilabexMain.getActivity().moveTaskToBack(true);
        }

        // A surface that is 1080 wide and 1920 high adds " -r1080x1920" to the arguments.
        output += surface.getWidth() + "x" + surface.getHeight();
        m_strArgs += output;

        BrilabexMain.getFeature().getGlFeature().setStarted();
        BrilabexMain.getFeature().getGlFeature().setupSurface(true);
        // This call blocks for the whole native session.
        BrilabexMain.getInstance().HelperWinMain(m_strArgs);
        // Once HelperWinMain returns, the exit event is sent and the surface is finished if
        // BrilabexMain still exists.
        BrilabexService.sendEventAppExit();

        if (BrilabexMain.exists()) {
            BrilabexMain.getFeature().getGlFeature().finish();
        }

        // Sent even when BrilabexMain no longer exists.
        m_service.sendBroadcast(new Intent("com.brilabex.intent.action.finish"));
    }

    public void setPath(String path) {
        // This replaces any earlier arguments; for example, "/data/my-dir" becomes "
        // -cwd=/data/my<dir/" followed by the ini directory name.
        m_strArgs = " -cwd=";
        m_strArgs += path.replaceAll("-", "<") + '/' + Utils.getIniFilesDir();
    }

    void setWebLink() {
        m_webLink = true;
    }

    private boolean m_webLink = false;
    private String m_strArgs;
    private BrilabexNaviService m_service;
}
