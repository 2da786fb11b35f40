@file:JvmName("CreativeStoreKt")

package com.welralor.ads

/**
 * In milliseconds. Applied separately to connecting and to each read, 10 seconds each.
 */
internal const val TIMEOUT_MILLIS = 10_000
