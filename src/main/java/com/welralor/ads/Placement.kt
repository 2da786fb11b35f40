package com.welralor.ads

/** Cleans a string for use in a URL.
 *
 * Each disallowed character is replaced by a `-`, leading and trailing `-`
 * and `.` are trimmed, the result is cut to [limit] characters and trimmed again.
 *
 * [disallowed] is matched/replaced as a character class (a single char is identical to a one-character class), [limit] caps the cleaned length,
 * and a string with nothing left after cleaning becomes [fallback]. */
private fun slug(value: String, disallowed: Regex, limit: Int, fallback: String): String {
    // Lowercasing first means uppercase letters survive the lowercase-only class. For example, "
    // Home Screen! " becomes "home-screen-" and then "home-screen".
    val cleaned = value.trim().lowercase()
        .replace(disallowed, "-")
        .trim('-', '.')
        .take(limit)
        .trim('-', '.')
    return cleaned.ifEmpty { fallback }
}

/**
 * filter any non-allowlisted character (including percent, `+`, `?`, `#`, `&`, and `=`) to `-`,
 * cap the cleaned length, and fall back to [UNNAMED_PLACEMENT] if nothing survives.
 */
internal fun sanitizePlacement(placement: String): String {
    return slug(placement, NOT_IN_PLACEMENT, MAX_PLACEMENT_LENGTH, UNNAMED_PLACEMENT)
}

/**
 * Cleans a UTM value the same way, also allowing `.`, and falls back to
 * "unknown" if nothing survives.
 */
internal fun sanitizeUtmValue(value: String): String =
    slug(value, NOT_IN_UTM, MAX_UTM_LENGTH, "unknown")

private val NOT_IN_PLACEMENT = Regex("[^a-z0-9_-]")

/** Allows `.` in addition to the placement characters. */
private val NOT_IN_UTM = Regex("[^a-z0-9._-]")

private const val MAX_PLACEMENT_LENGTH = 32

private const val MAX_UTM_LENGTH = 64

/** Used when a placement has nothing left after cleaning. */
internal const val UNNAMED_PLACEMENT = "unnamed"
