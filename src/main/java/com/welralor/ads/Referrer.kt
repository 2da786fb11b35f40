package com.welralor.ads

import java.net.URI
import java.net.URLEncoder

/** Returns whether [url] points at a Google Play app page. */
public fun isPlayStoreUrl(url: String): Boolean {
    // Malformed URLs return false instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    // Host matching ignores case, and the path needs the trailing slash, so "/store/apps" alone
    // fails.
    return uri.host?.lowercase() == PLAY_HOST && uri.path?.startsWith(PLAY_APPS_PATH) == true
}

/** Builds the install referrer string for an ad. */
public fun installReferrer(hostPackage: String, adId: String, placement: String): String =
    "utm_source=zaparoads" +
        "&utm_medium=${sanitizeUtmValue(hostPackage)}" +
        "&utm_campaign=${sanitizeUtmValue(adId)}" +
        "&utm_content=${sanitizePlacement(placement)}"

/**
 * Adds the [REFERRER] query parameter to Play Store URLs, leaving every other
 * URL untouched. A link that already carries a referrer is left alone.
 */
public fun withInstallReferrer(
    url: String,
    hostPackage: String,
    adId: String,
    placement: String,
): String {
    if (!isPlayStoreUrl(url)) return url
    val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
    // Only the parameter name is compared, so a referrer with an empty value still counts.
    val carriesReferrer = query.split('&').any { it.substringBefore('=') == REFERRER }
    if (carriesReferrer) return url
    val separator = if (query.isEmpty()) "?" else "&"
    // Encoding the whole string keeps its = and & inside one parameter value.
    val referrer = URLEncoder.encode(installReferrer(hostPackage, adId, placement), "UTF-8")
    return "$url$separator$REFERRER=$referrer"
}

private const val PLAY_HOST = "play.google.com"
private const val PLAY_APPS_PATH = "/store/apps/"
private const val REFERRER = "referrer"
