package com.welralor.ads

/**
 * One ad in the shared pool ([AdPool]). Each ad declares the [formats] it can be shown in.
 * Besides the long copy ([headline]/[body]) an ad may carry shorter variants
 * ([shortHeadline]/[shortBody]) and a call to action ([cta]).
 */
data class Ad(
    val id: String,
    val formats: Set<AdFormat>,
    /** URL of the creative image. */
    val creativeUrl: String,
    /** Optional poster image URL; null when absent. */
    val posterUrl: String? = null,
    val headline: String,
    val body: String?,
    /** Optional short variant of [headline]. */
    val shortHeadline: String? = null,
    /** Optional short variant of [body]. */
    val shortBody: String? = null,
    val cta: String,
    val url: String,
    /** Rewarded ad: seconds to reward on completion. */
    val rewardSeconds: Int = DEFAULT_REWARD_SECONDS,
    /** Relative weight within the pool, used by [chooseWeighted]. */
    val weight: Int = DEFAULT_WEIGHT,
    val startsOn: String? = null,
    val endsOn: String? = null,
)
