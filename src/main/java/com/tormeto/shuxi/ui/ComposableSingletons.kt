package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Button labels used by the player dialog's text buttons.
object `ComposableSingletons$PlayerDialogKt` {
    /**
     * Each lambda is created once in this object and shared by every caller.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { composableLambda1(this) }

    internal val lambda_2: @Composable RowScope.() -> Unit = { composableLambda2(this) }

    /**
     * White is fixed here, so these labels ignore the theme's content color.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = { Text(text = "适应", color = Color.White) }

    internal val lambda_4: @Composable RowScope.() -> Unit = { Text(text = "放大", color = Color.White) }
}
