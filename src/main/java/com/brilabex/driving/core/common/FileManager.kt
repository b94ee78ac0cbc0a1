/*
 * FileManager builds the SDK's file locations from the app's files directory; for example, with
 * userDirName "abc" the user directory is files/driving/abc.
 */
package com.brilabex.driving.core.common

import android.content.Context
import java.io.File

/**
 * The SDK keeps its files under <files>/driving. Each user has a directory there named by
 * userDirName; while no user is set the name is empty and the common directory itself is used,
 * which is where files lived before there were user directories.
 */
object FileManager {
    @Volatile
    var userDirName: String = ""

    fun getCommonDir(context: Context): File = File(context.filesDir, "driving")

    fun getUserDir(context: Context): File = File(getCommonDir(context), userDirName)
}
