/*
 * The app's Material 3 theme.
 */
package fr.valmeza.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A light scheme only: surface shares the background colour, and every role not set here keeps the
 * lightColorScheme default.
 */
private val colors = lightColorScheme(
    primary = Color(0xFF1F5F8B),
    secondary = Color(0xFF5B6770),
    error = Color(0xFFB3261E),
    background = Color(0xFFFAF8EF),
    surface = Color(0xFFFAF8EF),
)

@Composable
fun ValmeZaTheme(content: @Composable () -> Unit) {
    // Every Material 3 component inside content reads its colours from this scheme.
    MaterialTheme(colorScheme = colors, content = content)
}
