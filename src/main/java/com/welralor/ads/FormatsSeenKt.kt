@file:JvmName("FormatsSeenKt")

package com.welralor.ads

/** The clip is wanted once a fullscreen or rewarded format has been seen,
 *  or when the ad has no poster to fall back on. */
internal fun wantsClip(ad: Ad, seen: Set<AdFormat>): Boolean =
    seen.any { it == AdFormat.FULLSCREEN || it == AdFormat.REWARDED } || ad.posterUrl == null
