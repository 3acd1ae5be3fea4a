/*
 * Shared Compose building blocks for the app's screens: a content card, a tappable tool card with
 * an optional crown badge, filled and outlined buttons, a bordered text field, a chip, a progress
 * bar and a purchase option row. All colors come from the Desk palette. The private ButtonShape
 * gives the two buttons and the field border the same 4dp corners. progressRatio turns "n/m"
 * status text into the nullable fraction that DeskMarquee takes, where null means indeterminate.
 * PaidMark draws the private PaidCrown vector, and ToolCard places it beside the title when the
 * paid flag is set.
 */
package com.tormeto.shuxi.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small building blocks shared across screens: cards, buttons, fields, chips.
// Colors come from the Desk palette.
private val ButtonShape = RoundedCornerShape(4.dp)
// Translucent red glow used as the primary button's shadow.
private val RedShadow = Color(0x38FF2442)

/**
 * The caller's modifier comes first and fillMaxWidth is appended, so the card always stretches to
 * the available width; the caller's content is laid out as a Column with 14dp gaps inside 16dp
 * padding.
 */
@Composable
fun PageCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Desk.line),
        shadowElevation = 2.dp,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/**
 * The whole surface is the click target, so padding and empty space respond to taps too; this card
 * has no shadow, unlike PageCard.
 */
@Composable
fun ToolCard(title: String, hint: String, paid: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Desk.soft,
        border = BorderStroke(1.dp, Desk.line),
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A crown beside the title marks paid tools.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, color = Desk.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (paid) PaidMark()
            }
            Text(hint, color = Desk.muted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

/** Crown badge for paid items. */
@Composable
fun PaidMark() {
    // An 18dp pale circle with a 13dp gold crown centred in it; the null content description keeps
    // screen readers from announcing the icon.
    Box(
        Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(Color(0xFFFFF6DC)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            PaidCrown,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color(0xFFC9A227),
        )
    }
}

/**
 * The Material elevation is zeroed below and the height is fixed at 40dp, so the red glow from the
 * shadow modifier is the only depth effect. A disabled button keeps white text on a 55% alpha
 * primary fill.
 */
@Composable
fun DeskButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The glow is only drawn on the enabled button.
    val glow = if (enabled) {
        // The shadow is appended after the caller's modifier and the height, and RedShadow tints
        // both the ambient and spot layers so the glow stays red rather than grey.
        modifier.height(40.dp).shadow(
            elevation = 4.dp,
            shape = ButtonShape,
            ambientColor = RedShadow,
            spotColor = RedShadow,
        )
    } else {
        modifier.height(40.dp)
    }
    // Single line keeps a wide phrase from spreading over several lines in a narrow button.
    Button(
        onClick = onClick,
        modifier = glow,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Desk.primary,
            contentColor = Color.White,
            disabledContainerColor = Desk.primary.copy(alpha = 0.55f),
            disabledContentColor = Color.White,
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(
            text,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

/**
 * An outlined button whose colors come from two flags, and danger beats primary when both are set:
 * danger=true with primary=true gives a red fill, white text and a red border.
 */
@Composable
fun DeskGhost(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    danger: Boolean = false,
) {
    // All three when-blocks test danger before primary, so container, content and border always
    // come from the same variant.
    val container = when {
        danger -> Desk.danger
        primary -> Desk.primarySoft
        else -> Color.White
    }
    val content = when {
        danger -> Color.White
        primary -> Desk.primary
        else -> Desk.text
    }
    val border = when {
        danger -> Desk.danger
        primary -> Desk.primary
        else -> Desk.line
    }
    // Unlike DeskButton, the disabled state fades both the fill and the text to 55% alpha.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.55f),
            disabledContentColor = content.copy(alpha = 0.55f),
        ),
        border = BorderStroke(1.dp, border),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            text,
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

/**
 * Builds its own outlined box around a BasicTextField instead of using a Material text field. Its
 * focus state, read from a private interaction source, switches the border between 1dp line color
 * and 2dp primary.
 */
@Composable
fun DeskField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    readOnly: Boolean = false,
) {
    // It is remembered so the same source survives recomposition; the text field reports focus
    // into it, and the collected state drives the border.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank label drops the label line entirely, so no 6dp gap is left above the box.
        if (label.isNotBlank()) {
            Text(label, color = Desk.muted, fontSize = 13.sp)
        }
        // readOnly also sets enabled to false, so a read-only field can't take focus and its
        // border stays 1dp line color. In single-line mode minLines is forced to 1 so it never
        // exceeds the one-line maximum.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !readOnly,
            readOnly = readOnly,
            textStyle = TextStyle(color = Desk.text, fontSize = 14.sp),
            keyboardOptions = keyboardOptions,
            singleLine = singleLine,
            minLines = if (singleLine) 1 else minLines,
            visualTransformation = visualTransformation,
            interactionSource = interaction,
            cursorBrush = SolidColor(Desk.primary),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .border(
                            width = if (focused) 2.dp else 1.dp,
                            color = if (focused) Desk.primary else Desk.line,
                            shape = ButtonShape,
                        )
                        .background(Color.White, ButtonShape)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .heightIn(min = if (singleLine) 24.dp else (22 * minLines).dp),
                ) {
                    // The placeholder shares the Box with the inner field and sits under it, and
                    // only while the value is empty, so it disappears with the first typed
                    // character.
                    if (value.isEmpty() && placeholder.isNotBlank()) {
                        Text(placeholder, color = Desk.muted, fontSize = 14.sp)
                    }
                    // The decoration box must call inner exactly once; that call places the
                    // editable text and cursor.
                    inner()
                }
            },
        )
    }
}

/**
 * The background is applied before the padding, so the fill covers the padded area; soft picks a
 * neutral grey look, otherwise the primary tint is used.
 */
@Composable
fun DeskChip(text: String, soft: Boolean = false, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .background(
                if (soft) Desk.soft else Desk.primarySoft,
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (soft) Desk.muted else Desk.primary,
        fontSize = 12.sp,
    )
}

/**
 * A 10dp pill bar with a label under it. A null progress shows the animated stripe sweep, and any
 * value shows a solid fill whose width fraction is clamped to 0.08..1: 0.02 still shows an 8%
 * sliver and 1.5 fills the track.
 */
@Composable
fun DeskMarquee(label: String, progress: Float?) {
    // Determinate `progress/total` shows a real fill; indeterminate waiting gets a
    // marquee sweep so the bar never sits flat while something is happening.
    val transition = rememberInfiniteTransition(label = "parse")
    // The stripe origin slides one horizontal stripe period (56 px) in 700 ms and then jumps back
    // to the start, which lands on the same picture, so the sweep runs on smoothly.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 56f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Restart),
        label = "shift",
    )
    // Four stops at even thirds make each tile solid primary, then a blend, then solid pink.
    // Repeated tiling then restarts with a hard edge back to primary, which gives the striped look
    // along the 45° direction from start to end.
    val brush = Brush.linearGradient(
        colors = listOf(
            Desk.primary,
            Desk.primary,
            Color(0xFFFF7A8C),
            Color(0xFFFF7A8C),
        ),
        start = Offset(shift, 0f),
        end = Offset(shift + 28f, 28f),
        tileMode = TileMode.Repeated,
    )

    // The bar and the label are stacked 8dp apart, and both span the full width.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pill-shaped track.
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Desk.primarySoft),
        ) {
            // The stripe brush fills the whole track; the animated shift moves the stripes, and
            // the pill clip on the track rounds their ends.
            if (progress == null) {
                Box(Modifier.fillMaxSize().background(brush))
            } else {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress.coerceIn(0.08f, 1f))
                        .background(Desk.primary),
                )
            }
        }
        Text(label, color = Desk.secondary, fontSize = 13.sp)
    }
}

/**
 * A payment/purchase option row: a bordered card with a title, an optional
 * detail line and a price.
 */
@Composable
fun PayChoice(
    title: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String = "",
    enabled: Boolean = true,
) {
    // Selection only changes the fill and border colors. When enabled is false, taps are ignored
    // but the colors stay the same, so a disabled row looks like an enabled one.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Desk.payOn else Color.White,
        border = BorderStroke(1.dp, if (selected) Color(0x73FF2442) else Desk.payBorder),
    ) {
        // Text takes a weighted share (keeps its width while wrapping), and the
        // price keeps its natural width at the end — no proportional squeeze.
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take all width the price doesn't need, so a long
            // detail wraps instead of pushing the price out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = Desk.text, fontSize = 14.sp)
                if (detail.isNotBlank()) {
                    Text(detail, color = Desk.muted, fontSize = 12.sp)
                }
            }
            // A blank price omits the Text; the weighted column then spans the whole row.
            if (price.isNotBlank()) {
                Text(price, color = Desk.text, fontSize = 14.sp)
            }
        }
    }
}

/** Pulls the real `progress/total` ratio out of waiting-status copy, if present. */
fun progressRatio(text: String): Float? {
    // Only the first digits-slash-digits match counts, with no spaces or signs allowed: "Parsing
    // 3/12 pages" gives done 3 and total 12, while "3 / 12" gives null.
    val m = Regex("""(\d+)/(\d+)""").find(text) ?: return null
    // Both groups are pure digit runs, so the float parse normally succeeds even for very long
    // numbers, which just become large floats.
    val total = m.groupValues[2].toFloatOrNull() ?: return null
    val done = m.groupValues[1].toFloatOrNull() ?: return null
    // A zero total such as "0/0" returns null instead of NaN or infinity, so DeskMarquee falls
    // back to the sweep. done above total gives a ratio above 1, which DeskMarquee clamps to 1.
    if (total <= 0f) return null
    // For "3/12" this returns 3 / 12 = 0.25.
    return done / total
}

// A crown for paid items, drawn on a 24x24 viewport.
private val PaidCrown: ImageVector =
    ImageVector.Builder(
        name = "paid",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(
            pathData = PathBuilder()
                .moveTo(2.8f, 16.4f)
                .lineTo(6.6f, 8.2f)
                .lineTo(9.2f, 12.0f)
                .lineTo(12.0f, 4.6f)
                .lineTo(14.8f, 12.0f)
                .lineTo(17.4f, 8.2f)
                .lineTo(21.2f, 16.4f)
                .close()
                .nodes,
            fill = SolidColor(Color.Black),
        )
        .addPath(
            pathData = PathBuilder()
                .moveTo(4.4f, 18.2f)
                .lineTo(19.6f, 18.2f)
                .lineTo(19.6f, 20.4f)
                .lineTo(4.4f, 20.4f)
                .close()
                .nodes,
            fill = SolidColor(Color.Black),
        )
        .build()
