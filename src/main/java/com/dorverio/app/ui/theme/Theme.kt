/*
 * Defines a shared primary colour, dark and light Material 3 colour schemes, and a theme wrapper
 * that picks one scheme by a flag and applies it to its content.
 */
package com.dorverio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val DigitexPrimary = Color(0xFF5B5CE2)
val DigitexBackgroundDark = Color(0xFF111827)
val DigitexSurfaceDark = Color(0xFF1F2937)

private val darkColors = darkColorScheme(
    primary = DigitexPrimary,
    onPrimary = Color.White,
    background = DigitexBackgroundDark,
    onBackground = Color(0xFFF9FAFB),
    surface = DigitexSurfaceDark,
    onSurface = Color(0xFFF9FAFB)
)

private val lightColors = lightColorScheme(
    primary = DigitexPrimary,
    onPrimary = Color.White,
    background = Color(0xFFF9FAFB),
    onBackground = Color(0xFF111827),
    surface = Color.White,
    onSurface = Color(0xFF111827)
)

@Composable
fun DigitexTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // With no argument the dark scheme is used. Both schemes share the primary colour and white
    // onPrimary, so only background, surface and their text colours change.
    MaterialTheme(colorScheme = if (darkTheme) darkColors else lightColors, content = content)
}
