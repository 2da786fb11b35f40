/*
 * Sends debug and warning messages to the Android log under one tag, only while a volatile flag,
 * which starts off, is set.
 */
package com.welralor.ads

import android.util.Log

@PublishedApi
internal const val LOG_TAG = "WelralorAds"

/** Off by default. */
@PublishedApi
@Volatile
internal var debugLogging: Boolean = false

@PublishedApi
internal inline fun logDebug(message: () -> String) {
    // Returning before message() runs means the text is never built while logging is off.
    if (!debugLogging) return
    try {
        Log.d(LOG_TAG, message())
    } catch (error: Throwable) {
        // A failing log call is ignored.
    }
}

@PublishedApi
internal inline fun logWarn(message: () -> String) {
    if (!debugLogging) return
    try {
        Log.w(LOG_TAG, message())
    } catch (error: Throwable) {
    }
}
