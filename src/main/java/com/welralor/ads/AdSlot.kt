package com.welralor.ads

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/**
 * The Welralor in-app ad slot. Drop it anywhere in a Compose screen:
 *
 * ```
 * WelralorAdSlot(placement = "home-banner")
 * ```
 *
 * It renders only when there's an eligible ad and its creative is
 * downloaded; otherwise it renders nothing.
 */
@Composable
fun WelralorAdSlot(
    placement: String,
    modifier: Modifier = Modifier,
    size: WelralorAdSize = WelralorAdSize.Adaptive,
) {
    // Called before any early return, so the format is noted even when the slot ends up rendering
    // nothing.
    WelralorAds.noteFormat(AdFormat.SLOT)
    val pool = WelralorAds.pool.value
    val today = WelralorAds.today.value
    val installed = WelralorAds.installed.value
    // Reroll only when the pool, the day or the installed set changes,
    // not on every recomposition.
    val ad = remember(pool, today, installed) {
        // A null pick makes the slot compose nothing at all.
        pickAd(pool, AdFormat.SLOT, today = today, installed = installed, random = Random.Default)
    } ?: return
    // Read the reactive arrival tick so a creative arriving after the
    // first composition re-renders -- but only once the creative exists,
    // so the slot stays hidden while it is still in flight.
    WelralorAds.creativeArrivals.value
    // A null media source counts the same as a creative not yet downloaded.
    if (WelralorAds.media?.hasCreative(ad) != true) return

    val context = LocalContext.current
    val screenHeight = LocalConfiguration.current.screenHeightDp.toFloat()
    // Only Adaptive derives its height from the screen; other sizes carry a fixed height.
    val height = if (size == WelralorAdSize.Adaptive) adaptiveHeight(screenHeight) else size.height
    // The clickable sits outside the padding added by StripSlot and CardSlot, so the padded margin
    // is part of the tap target too.
    val sizedModifier =
        modifier
            .then(
                when (val width = size.width) {
                    // A size without a width stretches to the parent's full width.
                    null -> Modifier.fillMaxWidth()
                    else -> Modifier.width(width)
                },
            ).height(height)
            .clickable { WelralorAds.openAd(context, ad, placement) }

    if (size.isCard()) {
        CardSlot(ad, sizedModifier)
    } else {
        StripSlot(ad, sizedModifier, height)
    }
}

/**
 * Renders [full], or [short] in its place -- the ad's own shorter
 * variant -- when the laid-out text says [full] overflows its line
 * allowance ([TextOverflow.Ellipsis] plus the layout's
 * `hasVisualOverflow`), instead of a fixed character count.
 *
 * Waits for the first layout pass before deciding, then sticks until
 * [full]/[short] themselves change.
 */
@Composable
private fun FittedText(
    full: String,
    short: String?,
    style: TextStyle,
    maxLines: Int,
    modifier: Modifier = Modifier,
) {
    // Starts at full on every new full/short pair so the first layout pass can measure it; the
    // pair is the remember key, so a change discards an earlier switch to short.
    var text by remember(full, short) { mutableStateOf(full) }
    Text(
        text = text,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
        onTextLayout = { layout ->
            if (short != null && text == full && layout.hasVisualOverflow) {
                // Changing the state recomposes once with short; the text == full guard stops any
                // further swap, so a short text that still overflows is simply ellipsized.
                text = short
            }
        },
    )
}

/** Wide strip: icon · headline/body · CTA. */
@Composable
private fun StripSlot(
    ad: Ad,
    modifier: Modifier,
    height: Dp,
) {
    Row(
        modifier = modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Square icon filling the strip's height minus the Row's vertical
        // padding (8 dp top and bottom).
        CreativeContent(ad, Modifier.size(height - 16.dp), ContentScale.Fit)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FittedText(
                ad.headline,
                ad.shortHeadline,
                MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            // Only show the body when the strip is tall enough for it.
            if (height >= 70.dp) {
                // With no body, the headline is the only text in the column.
                ad.body?.let {
                    FittedText(
                        it,
                        ad.shortBody,
                        MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                    )
                }
            }
        }
        // A quiet trailing label, not a button -- the whole unit is the
        // tap target.
        Text(ad.cta, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}

/** Roomy card: image on top, headline/body below, CTA. */
@Composable
private fun CardSlot(
    ad: Ad,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weight gives the image whatever height is left after the text lines, the CTA and the
        // 8 dp gaps.
        CreativeContent(
            ad,
            Modifier.fillMaxWidth().weight(1f),
            ContentScale.Fit,
        )
        FittedText(
            ad.headline,
            ad.shortHeadline,
            MaterialTheme.typography.titleMedium,
            maxLines = 1,
        )
        val body = ad.body
        if (body != null) {
            FittedText(
                body,
                ad.shortBody,
                MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        Text(ad.cta, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}
