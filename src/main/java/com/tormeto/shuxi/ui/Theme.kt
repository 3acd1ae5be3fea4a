/*
 * Wraps content in a Material 3 theme with a fixed light color scheme, mostly Desk values, and a
 * custom shape scale; composables inside read both through MaterialTheme, regardless of system
 * dark mode.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val Colors = lightColorScheme(
    primary = Desk.primary,
    onPrimary = Color.White,
    primaryContainer = Desk.primarySoft,
    onPrimaryContainer = Desk.text,
    secondary = Color(0xFF333333),
    background = Desk.soft,
    onBackground = Desk.text,
    surface = Color.White,
    onSurface = Desk.text,
    onSurfaceVariant = Desk.muted,
    error = Desk.danger,
    outline = Desk.line,
)

/**
 * extraLarge is unset, so it keeps the Material default.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

@Composable
fun ShuxiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, shapes = AppShapes, content = content)
}
