package com.welralor.ads

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 15% of the screen height, never taller than 90 dp nor shorter than 50 dp.
fun adaptiveHeight(screenHeight: Float): Dp =
    (screenHeight * 0.15f).dp.coerceIn(50.dp, 90.dp)
