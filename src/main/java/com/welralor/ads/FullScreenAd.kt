package com.welralor.ads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import kotlin.random.Random

/**
 * A full-screen ad. If nothing's eligible today, or its creative isn't
 * loaded yet, it closes itself immediately rather than showing an empty
 * dialog.
 */
@Composable
fun WelralorFullScreenAd(
    placement: String,
    show: Boolean,
    onDismiss: () -> Unit,
) {
    // Returning before any state is read means a hidden ad never subscribes to pool changes and
    // never picks an ad.
    if (!show) return
    WelralorAds.noteFormat(AdFormat.FULLSCREEN)
    val pool by WelralorAds.pool
    val day by WelralorAds.today
    val installed by WelralorAds.installed

    // Keying on pool, day and installed keeps the random pick stable across recompositions; it
    // changes only when one of those changes.
    val ad = remember(pool, day, installed) {
        pickAd(pool, AdFormat.FULLSCREEN, day, installed, Random.Default)
    }
    // Read so that a creative arriving recomposes this.
    WelralorAds.creativeArrivals.value
    val store = WelralorAds.media
    val loaded = ad != null && store != null && store.hasCreative(ad)

    if (ad == null || !loaded) {
        // No ad, or creative still downloading: close immediately, never
        // leaving an empty fullscreen surface visible.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    // A dismiss request and a CTA tap end the same way, through onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        AdDialogFrame(
            ad = ad,
            placement = placement,
            onClose = onDismiss,
            onCallToAction = onDismiss,
            footer = {},
        )
    }
}
