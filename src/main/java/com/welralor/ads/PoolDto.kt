/*
 * Serializable pool document with a format version (default 2) and its ads; missing fields take
 * these defaults.
 */
package com.welralor.ads

import kotlinx.serialization.Serializable

@Serializable
internal data class PoolDto(
    val version: Int = 2,
    val ads: List<AdDto> = emptyList(),
)
