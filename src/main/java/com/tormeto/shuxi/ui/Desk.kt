/*
 * Holds fixed Compose colours as ARGB hex literals with a leading alpha byte; primaryLine reuses
 * primary's RGB at alpha 0x47, about 28% opacity.
 */
package com.tormeto.shuxi.ui

import androidx.compose.ui.graphics.Color

/** 式析工作台界面色板。 */
object Desk {
    val primary = Color(0xFFFF2442)
    val primarySoft = Color(0xFFFFF0F2)
    val primaryLine = Color(0x47FF2442)
    val line = Color(0xFFF0F0F0)
    val text = Color(0xFF333333)
    val secondary = Color(0xFF666666)
    val muted = Color(0xFF999999)
    val ok = Color(0xFF07C160)
    val danger = Color(0xFFC45656)
    val soft = Color(0xFFF8F8F8)

    val payOn = Color(0xFFFFF7F8)
    val payBorder = Color(0xFFE6E4E8)
}
