package com.welralor.ads

import java.io.File

internal class FormatsSeen(private val file: File) {

    fun read(): Set<AdFormat> = try {
        // A missing or unreadable file reads as no formats, and lines fromWire maps to null are
        // dropped.
        if (!file.exists()) emptySet()
        else file.readLines().mapNotNull { AdFormat.fromWire(it) }.toSet()
    } catch (error: Throwable) {
        emptySet()
    }

    fun write(formats: Set<AdFormat>) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(formats.joinToString("\n") { it.wire })
            // Renaming a complete temporary file means readers never see a partial list. On
            // failure the previous file stays.
            if (!tmp.renameTo(file)) tmp.delete()
        } catch (error: Throwable) {
        }
    }
}

/** The clip is wanted once a fullscreen or rewarded format has been seen,
 *  or when the ad has no poster to fall back on. */
internal fun wantsClip(ad: Ad, seen: Set<AdFormat>): Boolean =
    seen.any { it == AdFormat.FULLSCREEN || it == AdFormat.REWARDED } || ad.posterUrl == null
