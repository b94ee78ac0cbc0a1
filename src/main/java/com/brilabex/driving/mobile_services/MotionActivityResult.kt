/*
 * Holds one activity recognition snapshot built by getMotionActivityResult: a timestamp in seconds
 * and a confidence from 0 to 100 for each of eight motion types.
 */
package com.brilabex.driving.mobile_services

internal data class MotionActivityResult(val timeInSec: Double,
                                         val vehicle: Int,
                                         val bicycle: Int,
                                         val onFoot: Int,
                                         val running: Int,
                                         val still: Int,
                                         val tilting: Int,
                                         val walking: Int,
                                         val unknown: Int)
