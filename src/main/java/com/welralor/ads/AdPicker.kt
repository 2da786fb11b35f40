package com.welralor.ads

import kotlin.random.Random

/**
 * Filters the shared pool down to the ads eligible to show for this format: tagged with
 * the requested [format], inside their date window, and not already installed by the local
 * user; then picks one of them via [chooseWeighted].
 *
 * @param today the current date, as compared by [runsOn].
 * @param installed the caller's installed titles, as checked by [alreadyInstalled].
 */
fun pickAd(pool: AdPool?, format: AdFormat, today: String, installed: Set<String>, random: Random): Ad? =
    chooseWeighted(
        pool?.ads.orEmpty().filter { ad ->
            format in ad.formats && ad.runsOn(today) && !ad.alreadyInstalled(installed)
        },
        random,
    )

/**
 * Weighted random pick over [candidates]: each ad is chosen with a probability proportional
 * to its [Ad.weight]. Returns null for an empty list.
 */
internal fun chooseWeighted(candidates: List<Ad>, random: Random): Ad? {
    if (candidates.isEmpty()) return null
    // `candidates` is non-empty here (guarded above), so `.last()` is a safe fall-through.
    val total = candidates.sumOf { it.weight }
    // The roll lies in 0 until total, and nextInt throws unless the summed weights are positive.
    var roll = random.nextInt(total)
    for (ad in candidates) {
        // With weights 1 and 3, roll 0 returns the first ad and rolls 1 to 3 return the second,
        // giving odds of 1:3.
        roll -= ad.weight
        if (roll < 0) return ad
    }
    return candidates.last()
}
