/*
 * Builds the app's Material 3 color scheme from AuroraTokens and wraps content in MaterialTheme. A
 * dark or light scheme is chosen by the system dark-mode setting. Both schemes follow the same
 * layout: the accent also serves the secondary roles, and every surface-container tier collapses
 * onto one of three token levels (background, surface, elevated). The error colors are the only
 * literals rather than tokens.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // This is read during composition, so changing the system setting recomposes and swaps the
    // scheme.
    val dark = isSystemInDarkTheme()
    // Lowest and dim map to background, Low and Container map to surface, and High and Highest map
    // to elevated. surfaceBright differs between modes: it is elevated in dark mode but surface in
    // light mode.
    val scheme = if (dark) darkColorScheme(
        primary = AuroraTokens.darkAccent,
        onPrimary = AuroraTokens.darkOnAccent,
        secondary = AuroraTokens.darkAccent,
        onSecondary = AuroraTokens.darkOnAccent,
        secondaryContainer = AuroraTokens.darkElevated,
        onSecondaryContainer = AuroraTokens.darkText,
        background = AuroraTokens.darkBackground,
        onBackground = AuroraTokens.darkText,
        surface = AuroraTokens.darkSurface,
        onSurface = AuroraTokens.darkText,
        surfaceVariant = AuroraTokens.darkElevated,
        onSurfaceVariant = AuroraTokens.darkSecondary,
        error = Color(0xFFF07178),
        outline = AuroraTokens.darkBorder,
        surfaceContainerLowest = AuroraTokens.darkBackground,
        surfaceContainerLow = AuroraTokens.darkSurface,
        surfaceContainer = AuroraTokens.darkSurface,
        surfaceContainerHigh = AuroraTokens.darkElevated,
        surfaceContainerHighest = AuroraTokens.darkElevated,
        surfaceDim = AuroraTokens.darkBackground,
        surfaceBright = AuroraTokens.darkElevated
    ) else lightColorScheme(
        primary = AuroraTokens.lightAccent,
        onPrimary = AuroraTokens.lightOnAccent,
        secondary = AuroraTokens.lightAccent,
        onSecondary = AuroraTokens.lightOnAccent,
        secondaryContainer = AuroraTokens.lightElevated,
        onSecondaryContainer = AuroraTokens.lightText,
        background = AuroraTokens.lightBackground,
        onBackground = AuroraTokens.lightText,
        surface = AuroraTokens.lightSurface,
        onSurface = AuroraTokens.lightText,
        surfaceVariant = AuroraTokens.lightElevated,
        onSurfaceVariant = AuroraTokens.lightSecondary,
        error = Color(0xFFB13242),
        outline = AuroraTokens.lightBorder,
        surfaceContainerLowest = AuroraTokens.lightBackground,
        surfaceContainerLow = AuroraTokens.lightSurface,
        surfaceContainer = AuroraTokens.lightSurface,
        surfaceContainerHigh = AuroraTokens.lightElevated,
        surfaceContainerHighest = AuroraTokens.lightElevated,
        surfaceDim = AuroraTokens.lightBackground,
        surfaceBright = AuroraTokens.lightSurface
    )
    // Only colorScheme is overridden, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
