/*
 * Decides whether the bundled resources must be copied into the data folder, and unpacks zip
 * assets into a directory. isDownloaderNeeded returns the build's DOWNLOADER flag.
 * shouldUpdateResources asks a ResourceManager built for the parent of the configured data folder.
 * unzipResources streams each asset's zip entries into files under destDir, creating folders as
 * needed, and stops at the first failure.
 */
package com.brilabex.aura.downloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.brilabex.aura.BuildConfig;
import com.brilabex.aura.ResourceManager;
import com.brilabex.aura.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Downloader {
    private static final String TAG = "Downloader";

    public static boolean isDownloaderNeeded() {
        return BuildConfig.DOWNLOADER;
    }

    /**
     * Whether the data folder of this run lacks the resources of this version (the rule of
     * ResourceManager.shouldUpdateResources); false when its folder cannot be had.
     */
    public static boolean shouldUpdateResources(Context context) {
        String dirPath = Utils.getBrilabexDirPath();
        // The ResourceManager gets the parent of the data folder, or null when no path is
        // configured.
        File parent = dirPath != null ? new File(dirPath).getParentFile() : null;
        try {
            return new ResourceManager(context, parent).shouldUpdateResources();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; any other exception from ResourceManager
            // reaches the caller.
            return false;
        }
    }

    /**
     * Unpacks each zip of the assets into destDir; false when one cannot be read or written.
     */
    public static boolean unzipResources(List<String> assetPaths, AssetManager assets, String destDir) {
        // One 8 KiB buffer is reused for every entry of every asset.
        byte[] buffer = new byte[8192];
        for (String assetPath : assetPaths) {
            try (ZipInputStream zip = new ZipInputStream(assets.open(assetPath))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Entry names are taken as paths relative to destDir, so "maps/a.dat" lands in
                    // destDir/maps/a.dat.
                    File file = new File(destDir, entry.getName());
                    if (entry.isDirectory()) {
                        if (!file.isDirectory() && !file.mkdirs())
                            return false;
                        continue;
                    }
                    File parent = file.getParentFile();
                    // A zip need not list a directory entry before its files, so each file's
                    // parent folder is created here as well.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                        return false;
                    // An existing file is overwritten; read returns -1 at the end of the current
                    // entry, so only that entry's bytes are copied.
                    try (OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = zip.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot unzip " + assetPath, e);
                // Files already written stay in place, and assets after the failing one are not
                // unpacked.
                return false;
            }
        }
        return true;
    }
}
