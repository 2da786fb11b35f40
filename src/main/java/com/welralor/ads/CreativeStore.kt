package com.welralor.ads

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/** On-disk cache of creatives. */
internal class CreativeStore(private val dir: File) {

    private val decoded = ConcurrentHashMap<String, ImageBitmap>()

    private fun fileOf(url: String): File {
        // toUInt keeps the name free of a minus sign, so a hashCode of -1 becomes "ffffffff". URLs
        // with equal hashCodes share one file.
        val hash = url.hashCode().toUInt().toString(16)
        val ext = if (creativeKind(url) == CreativeKind.VIDEO) "mp4" else "img"
        return File(dir, "$hash.$ext")
    }

    /** The cached file for a creative URL, or null if not (fully) downloaded. */
    fun fileFor(url: String): File? = fileOf(url).takeIf { it.exists() }

    /** Cached creative is usable: for video any cached file, for images decodable. */
    private fun usable(url: String): Boolean =
        if (creativeKind(url) == CreativeKind.VIDEO) fileFor(url) != null else bitmapFor(url) != null

    /** Drawable source for [ad], or null when none of its creatives is usable. */
    fun sourceFor(ad: Ad): String? = drawableSource(ad, ::usable)

    /** True if [ad] has any cached, decodable creative it can actually show. */
    fun hasCreative(ad: Ad): Boolean = sourceFor(ad) != null

    fun bitmapFor(url: String): ImageBitmap? {
        decoded[url]?.let { return it }
        return try {
            val file = fileFor(url) ?: return null
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            val image = bitmap?.asImageBitmap()
            // Only successful decodes are cached, so a file that failed to decode is tried again
            // on the next call.
            if (image != null) decoded[url] = image
            image
        } catch (error: Throwable) {
            null
        }
    }

    /** Downloads any missing creative; returns how many were fetched. */
    fun prefetch(urls: List<String>): Int {
        var fetched = 0
        try {
            // A failed mkdirs is ignored; later writes then fail per creative and are caught
            // below.
            dir.mkdirs()
        } catch (error: Throwable) {
        }
        for (url in urls) {
            val file = fileOf(url)
            // A file exists only after a complete copy was renamed into place, so it counts as
            // fully downloaded.
            if (file.exists()) continue
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = TIMEOUT_MILLIS
                    connection.readTimeout = TIMEOUT_MILLIS
                    // The continue still runs the finally below, so the connection is always
                    // disconnected.
                    if (connection.responseCode !in 200..299) continue
                    // Writing to a temporary name first keeps fileFor from ever returning a
                    // half-written creative.
                    val tmp = File(dir, "${file.name}.tmp")
                    connection.inputStream.use { input ->
                        tmp.outputStream().use { output -> input.copyTo(output) }
                    }
                    // Only creatives that reached their final name are counted.
                    if (tmp.renameTo(file)) fetched++ else tmp.delete()
                } finally {
                    connection.disconnect()
                }
            } catch (error: Throwable) {
                // Per-creative failure — try the next one.
            }
        }
        return fetched
    }
}

/**
 * In milliseconds. Applied separately to connecting and to each read, 10 seconds each.
 */
internal const val TIMEOUT_MILLIS = 10_000
