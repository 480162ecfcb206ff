package com.ixdania.pocket.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand colour of the app, and a light tint of it for banners. */
val brandTeal = Color(0xFF0F766E)
val brandTealLight = Color(0xFFCCFBF1)

/** Daylight palette: the canvas behind the screens, card surfaces and their borders. */
val daylightCanvas = Color(0xFFFAFAF9)
val daylightSurface = Color(0xFFFFFFFF)
val daylightSurfaceAlt = Color(0xFFF5F5F4)
val daylightBorder = Color(0xFFE7E5E4)
val inkSecondary = Color(0xFF57534E)

/** Status colours, each with a pale background that keeps its text readable. */
val statusDanger = Color(0xFFB91C1C)
val statusDangerBg = Color(0xFFFEF2F2)
val statusEmerald = Color(0xFF047857)
val statusEmeraldBg = Color(0xFFECFDF5)
val statusAmber = Color(0xFFB45309)
val statusAmberBg = Color(0xFFFFFBEB)

/** Messaging brands of the share buttons. */
val telegramBlue = Color(0xFF229ED9)
val whatsAppGreen = Color(0xFF128C7E)

/** Light Material 3 theme on the brand teal, around the whole app. */
@Composable
fun IxdaNiaPocketTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brandTeal,
            onPrimary = Color.White,
            primaryContainer = brandTealLight,
            secondary = inkSecondary,
            background = daylightCanvas,
            surface = daylightSurface,
            error = statusDanger,
        ),
        content = content,
    )
}
