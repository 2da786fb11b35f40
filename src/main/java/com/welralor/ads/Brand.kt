// The brand's colours and a placeholder for its mark, whose art is not here.
package com.welralor.ads

import androidx.compose.foundation.Canvas
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The brand's dark colour scheme. Its amber primaryContainer is the CTA text's colour, readable
 * on a Material 3 button's default purple.
 */
internal val WelralorDark = darkColorScheme(primaryContainer = Color(0xFFFFD54F))

/** A placeholder for the brand's mark, whose art is not here: a filled circle. */
@Composable
internal fun WelralorLogomark(modifier: Modifier) {
    Canvas(modifier) { drawCircle(WelralorDark.primaryContainer) }
}
