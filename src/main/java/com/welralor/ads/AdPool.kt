package com.welralor.ads

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The whole shared ad pool the runtime reads. The client filters it per format via
 * [pickAd].
 */
data class AdPool(
    val ads: List<Ad>,
)

/**
 * Checks only the shape (four, two and two digits), not that the day exists. matches() needs the
 * whole string to fit.
 */
private val CALENDAR_DAY = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * Unknown keys are skipped, so extra fields in a pool body never make decoding throw.
 */
private val PoolJson = Json { ignoreUnknownKeys = true }

/**
 * Parses (and normalizes onto absolute URLs) one pool document. Operator typos degrade
 * the pool, never crash it: an ad with no valid format is dropped, one with malformed
 * date bounds is dropped, and reward/weight are clamped. The pool holding zero ads is
 * a legal state, not a failure; a body that is not JSON at all IS a failure, and throws.
 */
fun parsePool(json: String, poolUrl: String): AdPool =
    AdPool(
        PoolJson.decodeFromString<PoolDto>(json).ads.mapNotNull { raw ->
            val formats = raw.formats.mapNotNull { AdFormat.fromWire(it) }.toSet()
            // Ads whose format names all fail fromWire are dropped. The Set merges repeated
            // formats.
            if (formats.isEmpty()) return@mapNotNull null
            // A malformed bound drops the whole ad rather than opening its window.
            if (!raw.startsOn.isCalendarDay() || !raw.endsOn.isCalendarDay()) return@mapNotNull null
            Ad(
                id = raw.id,
                formats = formats,
                creativeUrl = resolveUrl(poolUrl, raw.creative),
                // A present but blank poster is no poster.
                posterUrl = raw.poster?.takeIf { it.isNotBlank() }?.let { resolveUrl(poolUrl, it) },
                headline = raw.headline,
                body = raw.body,
                shortHeadline = raw.shortHeadline?.takeIf { it.isNotBlank() },
                shortBody = raw.shortBody?.takeIf { it.isNotBlank() },
                cta = raw.cta,
                url = raw.url,
                rewardSeconds = (raw.rewardSeconds ?: DEFAULT_REWARD_SECONDS).coerceAtLeast(1),
                weight = (raw.weight ?: DEFAULT_WEIGHT).coerceIn(1, MAX_WEIGHT),
                startsOn = raw.startsOn,
                endsOn = raw.endsOn,
            )
        },
    )

// A missing bound is open-ended; a present one must be a calendar day, because the
// schedule checks compare the bounds as Strings.
private fun String?.isCalendarDay(): Boolean = this == null || CALENDAR_DAY.matches(this)

/** Absolute http(s) paths pass as they are; anything else is resolved against the pool URL's directory. */
internal fun resolveUrl(poolUrl: String, path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path
    else poolUrl.substringBeforeLast('/') + "/" + path.removePrefix("./")

/**
 * A missing reward becomes 5; zero or a negative value becomes 1.
 */
internal const val DEFAULT_REWARD_SECONDS = 5
internal const val DEFAULT_WEIGHT = 1
/**
 * Weight stays within 1..100: 0 becomes 1, 250 becomes 100.
 */
private const val MAX_WEIGHT = 100
