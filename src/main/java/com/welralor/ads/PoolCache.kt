package com.welralor.ads

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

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

/**
 * The pool document stored last under [dir] with its ETag, kept fresh against [poolUrl].
 */
internal class PoolCache(private val dir: File, private val poolUrl: String) {

    private val document = File(dir, "pool.json")
    private val etag = File(dir, "pool.etag")

    // Kept in memory only, so a fresh start checks at once; the ETag keeps that check cheap.
    private var lastCheck: Long? = null

    /** The stored pool, or null when nothing is stored or it does not parse. */
    fun cached(): AdPool? = try {
        if (document.exists()) parsePool(document.readText(), poolUrl) else null
    } catch (error: Throwable) {
        null
    }

    /** True before the first check, and once [CHECK_INTERVAL_MILLIS] have passed since the last. */
    fun dueForCheck(): Boolean =
        lastCheck.let { it == null || System.currentTimeMillis() - it >= CHECK_INTERVAL_MILLIS }

    /**
     * Fetches the pool, revalidating with the stored ETag: the new pool, stored, or null when it
     * is unchanged. A failed fetch or a body that is not JSON throws before anything is stored or
     * the check is recorded, so the next sync tries again.
     */
    fun refresh(): AdPool? {
        val fresh = when (val fetched = fetchPool(poolUrl, etag.takeIf { it.exists() }?.readText())) {
            PoolFetch.Unchanged -> null
            is PoolFetch.Document -> parsePool(fetched.body, poolUrl).also {
                write(document, fetched.body)
                if (fetched.etag != null) write(etag, fetched.etag) else etag.delete()
            }
        }
        lastCheck = System.currentTimeMillis()
        return fresh
    }

    private fun write(file: File, text: String) {
        dir.mkdirs()
        // A complete temporary file renamed into place, so a reader never sees half a document.
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) tmp.delete()
    }
}
