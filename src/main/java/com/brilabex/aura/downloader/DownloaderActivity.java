/*
 * RESULT_CANCELED is set first, so any exit that does not reach onSuccess, the back key included,
 * reports failure. A ResourceManager for the parent of the configured data folder then does the
 * update. Either listener outcome finishes the activity: onSuccess switches the result to OK, and
 * onError only logs.
 */
package com.brilabex.aura.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brilabex.aura.ResourceManager;
import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * Brings the data folder of this run up to date with the resources bundled in the app; the
 * result is RESULT_OK once they are in place, RESULT_CANCELED when that failed.
 */
public class DownloaderActivity extends Activity {
    private static final String TAG = "DownloaderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        String dirPath = Utils.getBrilabexDirPath();
        File parent = dirPath != null ? new File(dirPath).getParentFile() : null;
        new ResourceManager(this, parent).updateResources(new ResourceManager.OnResultListener() {
            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, message);
                finish();
            }
        });
    }
}
