/*
 * A pool fetch gives either a new document body with an optional etag, or Unchanged.
 */
package com.welralor.ads

internal sealed interface PoolFetch {
    data class Document(val body: String, val etag: String?) : PoolFetch
    data object Unchanged : PoolFetch
}
