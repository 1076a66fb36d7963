/*
 * Defines the app's only color scheme, a dark one, and RalmeRiaTheme, which applies it and leaves
 * typography and shapes at the Material 3 defaults. Gold and Star are exported separately for
 * colors used outside the scheme.
 */
package com.ralmeria.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFE5B84B)
val Star = Color(0xFFFFC107)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFEF4444),
    onPrimary = Color.White,
    secondary = Color(0xFFEF4444),
    background = Color(0xFF0B0B0F),
    onBackground = Color.White,
    surface = Color(0xFF0B0B0F),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1C1C24),
)

@Composable
fun RalmeRiaTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = DarkColors, content = content)
