package com.tormeto.shuxi.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * This is a light scheme only, and ShuxiTheme never switches it for system dark mode.
 */
private val Colors = lightColorScheme(
    primary = Color(0xFFFF2442),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFF0F2),
    onPrimaryContainer = Color(0xFF333333),
    secondary = Color(0xFF333333),
    background = Color(0xFFF8F8F8),
    onBackground = Color(0xFF333333),
    surface = Color.White,
    onSurface = Color(0xFF333333),
    onSurfaceVariant = Color(0xFF999999),
    error = Color(0xFFC45656),
    outline = Color(0xFFF0F0F0),
)

/**
 * extraSmall and small both use 8dp, and extraLarge keeps the Material default.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

@Composable
fun ShuxiTheme(content: @Composable () -> Unit) {
    // No typography is passed, so Material defaults apply.
    MaterialTheme(colorScheme = Colors, shapes = AppShapes, content = content)
}
