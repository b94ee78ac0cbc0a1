package com.brilabex.aura.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.brilabex.aura.BrilabexPreferences;
import com.brilabex.aura.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The first dirName folder under the given dirs that holds the ini folder, else null.
     */
    public static File getBrilabexExistingDirPath(File[] dirs, String dirName, String iniDir) {
        for (File dir : dirs) {
            if (dir == null)
                continue;
            File brilabexDir = new File(dir, dirName);
            if (new File(brilabexDir, iniDir).isDirectory())
                return brilabexDir;
        }
        return null;
    }

    /**
     * Where the data folder goes: the app's own storage, or its first external files dir.
     */
    public static File getDataDir(Context context) {
        if (BuildConfig.USE_INTERNAL_DIR)
            return context.getFilesDir();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir != null)
                return dir;
        }
        return null;
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Whether the current data folder can be written to.
     */
    public static boolean checkSdPermissions() {
        String path = Utils.getBrilabexDirPath();
        return path != null && new File(path).isDirectory() && new File(path).canWrite();
    }

    public static long getFreeDriveSpace(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * Writes data as fileName into the ini folder of the data folder (the one of this run, else
     * the stored one); does nothing without a data folder.
     */
    public static void writeStringToIniFile(Context context, String data, String fileName) {
        String dirPath = Utils.getBrilabexDirPath();
        if (dirPath == null)
            dirPath = BrilabexPreferences.getBrilabexDirPath(context);
        if (dirPath == null) {
            Log.e(TAG, "No data folder for " + fileName);
            return;
        }
        File iniDir = new File(dirPath, Utils.getIniFilesDir());
        iniDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(iniDir, fileName), false)) {
            writer.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + fileName, e);
        }
    }

    /**
     * Copies src with everything in it to destPath; false if anything fails.
     */
    public static boolean copyDirs(File src, String destPath) {
        File dest = new File(destPath);
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs())
                return false;
            String[] children = src.list();
            if (children == null)
                return false;
            for (String child : children) {
                if (!copyDirs(new File(src, child), new File(dest, child).getPath()))
                    return false;
            }
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + src, e);
            return false;
        }
    }

    /**
     * A data folder put on the device's storage before install, else null.
     */
    public static File findPreinstalledResources(Context context) {
        return getBrilabexExistingDirPath(new File[]{Environment.getExternalStorageDirectory()},
                Utils.getBrilabexDirName(), Utils.getIniFilesDir());
    }
}
