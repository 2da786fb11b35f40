package com.welralor.ads

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The calendar day of [millis] in [zone], as yyyy-MM-dd. Campaign bounds are local
 * days, so the default is the device's timezone; [zone] is a parameter so the
 * boundary is testable without touching the default timezone.
 */
fun localDate(millis: Long, zone: TimeZone = TimeZone.getDefault()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = zone }
        .format(Date(millis))

// ISO dates order lexicographically, so the campaign window is plain string comparison.
fun Ad.runsOn(date: String): Boolean =
    (startsOn == null || date >= startsOn) && (endsOn == null || date <= endsOn)

/** A real end date that has passed before [date]. */
fun Ad.endedBefore(date: String): Boolean = endsOn != null && date > endsOn
