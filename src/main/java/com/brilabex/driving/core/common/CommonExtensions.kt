/*
 * These are member-style and property forms of static helpers, so Kotlin code can write
 * file.deleteDir() or location.isValid. Each one only forwards, and its results and edge cases are
 * those of the ExtensionsKt helper it calls.
 */
package com.brilabex.driving.core.common

import android.content.Context
import android.location.Location
import com.brilabex.driving.Configuration
import com.brilabex.driving.UserType
import java.io.File
import java.util.Date

// Kotlin call forms of the helpers in ExtensionsKt.java.

fun Int.asMutableFlag(): Int = ExtensionsKt.asMutableFlag(this)
fun File.deleteDir() = ExtensionsKt.deleteDir(this)
fun String.endingWithFileSeparator(): String = ExtensionsKt.endingWithFileSeparator(this)
fun Context.getAppVersion(): String? = ExtensionsKt.getAppVersion(this)
fun Configuration.getWorkManagerNetworkType() = ExtensionsKt.getWorkManagerNetworkType(this)
fun UserType.headerString(): String = ExtensionsKt.headerString(this)
fun hertzToMillis(hertz: Int): Long = ExtensionsKt.hertzToMillis(hertz)
/**
 * isValid is a property, but it calls the helper on every read.
 */
val Location.isValid: Boolean get() = ExtensionsKt.isValid(this)
fun Long.millisToSec(): Double = ExtensionsKt.millisToSec(this)
fun Double.toDate(): Date = ExtensionsKt.toDate(this)
fun Location.toLogString(): String = ExtensionsKt.toLogString(this)
