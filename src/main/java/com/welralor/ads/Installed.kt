package com.welralor.ads

import android.content.Context
import android.content.Intent
import java.net.URI

private const val PACKAGE_PARAMETER = "id"

/**
 * App-install data. The Play Store package parameter of an ad's store URL
 * — the package that URL would open. Null for anything that isn't a Play
 * listing.
 */
internal fun promotedPackage(url: String): String? {
    if (!isPlayStoreUrl(url)) return null
    // A URL that fails to parse gives an empty query, so the result is null rather than an
    // exception.
    val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
    // Only the first "id" parameter counts. A bare "id" or an "id=" with no value is blank and
    // gives null.
    return query.split('&')
        .firstOrNull { it.substringBefore('=') == PACKAGE_PARAMETER }
        ?.substringAfter('=', "")
        ?.takeIf { it.isNotBlank() }
}

internal val Ad.promotes: String?
    get() = promotedPackage(url)

/** Whether the package this ad promotes is among [installed]. */
internal fun Ad.alreadyInstalled(installed: Set<String>): Boolean =
    promotes?.let { it in installed } ?: false

/**
 * The subset of [packages] that are installed now: found through
 * PackageManager, and otherwise trusted if the package is known to run
 * Welralor Ads itself — every app doing that declares the discovery intent,
 * which answers existence even under Android's package-query filtering.
 */
internal fun installedAmong(context: Context, packages: Set<String>): Set<String> {
    if (packages.isEmpty()) return emptySet()
    val pm = context.packageManager
    // getPackageInfo throws for a package that is absent or hidden by query filtering; either case
    // counts as not installed here.
    val byAppearance = packages.filterTo(mutableSetOf()) { pkg ->
        runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
    }
    val carryingSdk = runCatching {
        pm.queryIntentActivities(Intent(DISCOVER_ACTION), 0)
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }.getOrDefault(emptySet())
    // Packages found both ways appear once. Discovery hits outside packages are dropped.
    return byAppearance + carryingSdk.intersect(packages)
}

internal const val DISCOVER_ACTION = "com.welralor.ads.DISCOVER"
