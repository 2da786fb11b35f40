/*
 * Holds one ad record decoded by kotlinx.serialization.
 */
package com.welralor.ads

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, creative, headline, cta or url is missing; the other fields fall back to
 * null or an empty formats list.
 */
@Serializable
internal data class AdDto(
    val id: String,
    val formats: List<String> = emptyList(),
    val creative: String,
    val poster: String? = null,
    val headline: String,
    val body: String? = null,
    val shortHeadline: String? = null,
    val shortBody: String? = null,
    val cta: String,
    val url: String,
    val rewardSeconds: Int? = null,
    val weight: Int? = null,
    val startsOn: String? = null,
    val endsOn: String? = null,
)
