package com.welralor.ads

/**
 * The whole shared ad pool the runtime reads. The client filters it per format via
 * [pickAd].
 */
data class AdPool(
    val ads: List<Ad>,
)
