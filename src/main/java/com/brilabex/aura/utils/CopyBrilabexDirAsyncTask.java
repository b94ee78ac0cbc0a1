package com.brilabex.aura.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.brilabex.aura.BrilabexPreferences;

import java.io.File;

/**
 * Copies the data folder, which cannot be written to, into the app's own data dir. The result is
 * the new path, or null when the copy failed.
 */
public class CopyBrilabexDirAsyncTask extends AsyncTask<Void, Void, String> {
    private final Activity mActivity;

    public CopyBrilabexDirAsyncTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... unused) {
        String srcPath = Utils.getBrilabexDirPath();
        File dataDir = FileUtils.getDataDir(mActivity);
        if (srcPath == null || dataDir == null)
            return null;

        String destPath = new File(dataDir, Utils.getBrilabexDirName()).getAbsolutePath();
        if (!FileUtils.copyDirs(new File(srcPath), destPath))
            return null;

        Utils.setBrilabexDirPath(destPath);
        BrilabexPreferences.setBrilabexDirPath(mActivity, destPath);
        return destPath;
    }
}
