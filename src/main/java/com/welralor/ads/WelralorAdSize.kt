package com.welralor.ads

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The sizes of a [WelralorAdSlot]: strips (icon, texts, CTA) and a card ([isCard]). */
enum class WelralorAdSize(
    /** Null stretches the slot to its parent's full width. */
    val width: Dp?,
    /** The fixed height; [Adaptive] takes [adaptiveHeight] instead, of which this is the floor. */
    val height: Dp,
) {
    /** A full-width strip, 15% of the screen tall. */
    Adaptive(null, 50.dp),

    /** A 320 x 50 dp strip. */
    Banner(320.dp, 50.dp),

    /** A 300 x 250 dp card: the image on top, the texts below. */
    MediumRectangle(300.dp, 250.dp),
    ;

    fun isCard(): Boolean = this == MediumRectangle
}
