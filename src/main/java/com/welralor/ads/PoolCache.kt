package com.welralor.ads

import java.net.HttpURLConnection
import java.net.URL

private const val TIMEOUT_MILLIS = 10_000

/** Minimum time between pool checks. */
private const val CHECK_INTERVAL_MILLIS: Long = 2 * 60 * 60 * 1000

/**
 * GETs the pool, revalidating with [etag]. Throws on anything that isn't a
 * 2xx/304.
 */
internal fun fetchPool(url: String, etag: String?): PoolFetch {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        if (etag != null) connection.setRequestProperty("If-None-Match", etag)
        // Reading responseCode sends the request, so the timeouts and If-None-Match must be set
        // before this line.
        val code = connection.responseCode
        return when {
            code == HttpURLConnection.HTTP_NOT_MODIFIED -> PoolFetch.Unchanged
            code in 200..299 -> PoolFetch.Document(
                body = connection.inputStream.bufferedReader().readText(),
                etag = connection.getHeaderField("ETag"),
            )
            else -> error("HTTP $code")
        }
    } finally {
        // Runs on every path, including error("HTTP …") and read failures.
        connection.disconnect()
    }
}
