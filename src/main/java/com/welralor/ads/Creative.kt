package com.welralor.ads

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/**
 * Classifies a creative by its URL: an `.mp4` path (query ignored, any case) is a video,
 * anything else an image.
 */
fun creativeKind(url: String): CreativeKind =
    if (url.substringBefore('?').endsWith(".mp4", ignoreCase = true)) CreativeKind.VIDEO else CreativeKind.IMAGE

/**
 * Picks the local source a creative should try to draw: the creative itself for images,
 * and the creative with a poster fallback for videos.
 */
fun drawableSource(ad: Ad, onDisk: (String) -> Boolean): String? =
    if (creativeKind(ad.creativeUrl) == CreativeKind.IMAGE) {
        ad.creativeUrl.takeIf(onDisk)
    } else {
        // A video not yet on disk falls back to its poster, so the returned source can be an image
        // URL. Callers must classify it again rather than reuse the ad's kind.
        ad.creativeUrl.takeIf(onDisk) ?: ad.posterUrl?.takeIf(onDisk)
    }

/**
 * Plays a downloaded video file into a [SurfaceView] and scales it to fit [modifier].
 *
 * The view is sized to the video's **intrinsic aspect ratio**, then that box is fitted
 * into whatever container was offered, filling the width or the height depending on
 * which axis limits it.
 */
@Composable
internal fun VideoCreative(
    file: File,
    muted: Boolean,
    modifier: Modifier = Modifier,
) {
    // Intrinsic width / height. Zero until the player reports the video size, so the view
    // just fills the width rather than guessing a ratio.
    var ratio by remember(file) { mutableFloatStateOf(0f) }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val axisFit = when {
            ratio <= 0f -> Modifier.fillMaxWidth()
            // A video at least as wide as the container is limited by width: a 16:9 video (1.78)
            // in a square box (1.0) fills the width and letterboxes top and bottom. A narrower one
            // fills the height instead.
            ratio >= maxWidth / maxHeight -> Modifier.fillMaxWidth()
            else -> Modifier.fillMaxHeight()
        }
        val fit = if (ratio > 0f) axisFit.aspectRatio(ratio) else axisFit

        // Each view owns one player, kept in the view's tag so release and volume updates
        // can reach it.
        val factory = remember(file) {
            { context: Context ->
                val view = SurfaceView(context)
                val player = MediaPlayer()
                var prepared = false
                view.tag = player
                view.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // A missing or unreadable file makes these calls throw. The failure is
                        // swallowed and the view stays blank.
                        runCatching {
                            player.setSurface(holder.surface)
                            // surfaceCreated runs again whenever the surface is recreated. The
                            // player is configured and prepared only the first time, and later
                            // calls just rebind the new surface.
                            if (!prepared) {
                                prepared = true
                                player.apply {
                                    setDataSource(file.absolutePath)
                                    isLooping = true
                                    setAudioAttributes(
                                        AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                            .build(),
                                    )
                                    // Writing the ratio state recomposes the box so the view is
                                    // resized. Zero sizes are ignored so the width-only fallback
                                    // is kept.
                                    setOnVideoSizeChangedListener { _, w, h ->
                                        if (w > 0 && h > 0) ratio = w.toFloat() / h
                                    }
                                    setOnPreparedListener { it.start() }
                                    prepareAsync()
                                }
                            }
                        }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) = Unit

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // The player outlives the surface so playback can resume on the next
                        // surfaceCreated. It is released only in release.
                        runCatching { player.setSurface(null) }
                    }
                })
                view
            }
        }
        val release = remember {
            { view: SurfaceView ->
                runCatching { (view.tag as? MediaPlayer)?.release() }
                // Clearing the tag makes later volume updates and repeat releases find no player.
                view.tag = null
            }
        }
        // Keying on muted gives AndroidView a new update lambda, so the volume is reapplied
        // whenever muted changes.
        val setMuted: (SurfaceView) -> Unit = remember(muted) {
            { view -> runCatching { (view.tag as? MediaPlayer)?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f) } }
        }
        // Keyed on the file: a new file gets a new view and player, and the old ones are released.
        key(file) { AndroidView(factory = factory, modifier = fit, onRelease = release, update = setMuted) }
    }
}

/**
 * Draws a creative from its local copy, as a video or an image depending on the source
 * URL's extension.
 *
 * @return whether anything was drawn — `false` when the media store is unavailable or the
 * creative is not on disk yet.
 */
@Composable
fun CreativeContent(
    ad: Ad,
    modifier: Modifier = Modifier,
    scale: ContentScale,
    muted: Boolean = true,
): Boolean {
    val store = WelralorAds.media ?: return false
    val source = store.sourceFor(ad) ?: return false
    return when (creativeKind(source)) {
        CreativeKind.VIDEO -> {
            val file = store.fileFor(source) ?: return false
            VideoCreative(file, muted, modifier)
            true
        }
        CreativeKind.IMAGE -> {
            val bitmap = store.bitmapFor(source) ?: return false
            Image(bitmap, contentDescription = null, modifier = modifier, contentScale = scale)
            true
        }
    }
}
