/*
 * Looks up a file named name.extension in a directory and returns it only if it exists as a
 * regular file, otherwise null. The static method forwards to the Companion.
 */
package com.brilabex.driving.core.common;

import java.io.File;

public final class FileUtils {
    public static final Companion Companion = new Companion();

    private FileUtils() {
    }

    // Static form of Companion.getFile, for Kotlin callers.
    public static File getFile(File dir, String name, String extension) {
        return Companion.getFile(dir, name, extension);
    }

    public static final class Companion {
        private Companion() {
        }

        public final File getFile(File dir, String name, String extension) {
            // For example, ("trip", "bin") looks for trip.bin inside dir.
            File file = new File(dir, name + '.' + extension);
            if (!file.exists() || !file.isFile()) {
                return null;
            }
            return file;
        }
    }
}
