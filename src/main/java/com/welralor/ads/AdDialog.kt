/*
 * Renders the shared body of an ad dialog inside a surface: a top row, the creative, the headline
 * and body, a call-to-action button, then the caller's footer. The creative and the button share
 * one remembered handler, which opens the ad through WelralorAds for the given placement before
 * running the caller's callback. The sound toggle and the creative's muted flag both read
 * WelralorAds.muted.
 */
package com.welralor.ads

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shared ad layout: the creative, headline, optional body, CTA button,
 * a mute toggle (for video), an optional close button and whatever
 * [footer] adds. Clicking the creative or the CTA opens the ad and then
 * calls [onCallToAction].
 */
@Composable
internal fun AdDialogFrame(
    ad: Ad,
    placement: String,
    onClose: (() -> Unit)?,
    onCallToAction: () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    // Only a creative that creativeKind classifies as VIDEO gets the sound toggle; every other
    // kind gets the spacer instead.
    val hasSound = creativeKind(ad.creativeUrl) == CreativeKind.VIDEO
    // Keyed on all four captured values, so a new ad or placement rebuilds the handler rather than
    // opening a stale one.
    val open = remember(context, ad, placement, onCallToAction) {
        {
            WelralorAds.openAd(context, ad, placement)
            onCallToAction()
        }
    }
    Surface(shape = MaterialTheme.shapes.large) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasSound) {
                    // Reads muted.value when clicked, not when composed, so each tap flips the
                    // current setting.
                    val muteToggle = remember { { WelralorAds.setMuted(!WelralorAds.muted.value) } }
                    TextButton(onClick = muteToggle) {
                        Text(if (WelralorAds.muted.value) "🔇" else "🔊")
                    }
                } else {
                    // With SpaceBetween, a lone close button would sit at the start; this spacer
                    // keeps it at the right edge.
                    Spacer(Modifier)
                }
                if (onClose != null) {
                    TextButton(onClick = onClose) { Text("✕") }
                }
            }
            // Fit scales the creative to fit inside the full width and the 320 dp height cap
            // without cropping. The click label reuses the CTA text.
            CreativeContent(
                ad = ad,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .clickable(onClickLabel = ad.cta, onClick = open),
                scale = ContentScale.Fit,
                muted = WelralorAds.muted.value,
            )
            Text(
                text = ad.headline,
                style = MaterialTheme.typography.headlineSmall,
            )
            // A null body adds no child, so the column's 16 dp spacing leaves no empty gap.
            ad.body?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium) }
            Button(onClick = open) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    WelralorLogomark(modifier = Modifier.size(14.dp))
                    Text(
                        text = ad.cta,
                        color = WelralorDark.primaryContainer,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // The footer runs in this column's scope, so its children get the same spacing and
            // centring.
            footer()
        }
    }
}
