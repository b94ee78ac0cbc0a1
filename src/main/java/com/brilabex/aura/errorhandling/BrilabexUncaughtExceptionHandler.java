/*
 * Records every uncaught exception on any thread as a text file, then passes it on. Constructing
 * the handler installs it process-wide. Each crash writes the thread name and stack trace to a new
 * file, and skips the file when no crashlogs directory is available.
 */
package com.brilabex.aura.errorhandling;

import android.content.Context;

import com.brilabex.aura.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Installs itself as the default handler: writes each crash as a crashlog file (which CrashStats
 * counts), then hands the crash on to the handler it replaced.
 */
public class BrilabexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public BrilabexUncaughtExceptionHandler(Context context) {
        mContext = context;
        // The old default is read before this handler is installed, so mPrevious never refers to
        // this handler itself.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File dir = Utils.getCrashlogsDir(mContext);
        if (dir != null) {
            // A millisecond timestamp in the name gives each crash its own file.
            File log = new File(dir, "crashlog_" + System.currentTimeMillis() + ".txt");
            try (PrintWriter writer = new PrintWriter(new FileWriter(log))) {
                writer.println("Thread: " + thread.getName());
                throwable.printStackTrace(writer);
            } catch (IOException ignored) {
            }
        }
        // This runs even when the file could not be written, because the failed write above is
        // swallowed.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
