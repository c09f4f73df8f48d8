/*
 * Shared Jetpack Compose building blocks for the app's screens: a Material3 theme, buttons,
 * labelled text fields, cards, status stamps, a progress bar, a page header, loading and empty
 * states, and a money formatter. The theme maps values from C and T into Material3's color scheme
 * and typography, and the components read those same values directly. Callers own every value and
 * callback; the only state kept here is press tracking and animation. PageHead reads LocalBack, so
 * a screen shows a Back row only when an enclosing CompositionLocalProvider supplies a non-null
 * action.
 */
package com.quasatro.joinmyin

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// Nunito, bundled in res/font with one file per weight.
val Nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    Font(R.font.nunito_black, FontWeight.Black)
)

/**
 * Shape2 is the larger corner radius, used by buttons, sheets and empty-state cards; ShapeSm
 * rounds the fields, error box and back row.
 */
val Shape2: RoundedCornerShape = RoundedCornerShape(16.dp)
val ShapeSm: RoundedCornerShape = RoundedCornerShape(12.dp)
/**
 * The 50 is a percentage, so each corner radius is half the shorter side and the ends become full
 * semicircles; stamps and the fill bar rely on this.
 */
val Pill: RoundedCornerShape = RoundedCornerShape(50)

/**
 * Wraps content in MaterialTheme so that stock Material3 components pick up these colors and text
 * styles; bodyLarge and bodyMedium share one style, and labelMedium is the label style shrunk to
 * 12sp.
 */
@Composable
fun JmTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.tealDeep,
            onPrimary = Color.White,
            secondary = C.orange,
            onSecondary = C.ink,
            background = C.paper,
            onBackground = C.ink,
            surface = C.sheet,
            onSurface = C.ink,
            error = C.bad,
            outline = C.ruleStrong
        ),
        typography = Typography(
            titleLarge = T.h2,
            titleMedium = T.h3,
            bodyLarge = T.body,
            bodyMedium = T.body,
            bodySmall = T.small,
            labelLarge = T.label,
            labelMedium = T.label.copy(fontSize = 12.sp)
        ),
        content = content
    )
}

// Deep teal background band.
fun Modifier.container(): Modifier = background(C.tealDeep)

/**
 * Primary button with five visual kinds. While busy, the label is replaced by a spinner in the
 * content color and taps are ignored. The colors stay at full strength, unlike enabled = false,
 * which fades the container to 50% and the content to 60% alpha.
 */
@Composable
fun Btn(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Yellow,
    busy: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // This same source is handed to Button below. Press state collected from it therefore follows
    // the Button's own touches; a separate source would never report pressed.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // "Press in" on tap.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(140),
        label = "press"
    )
    // The filled kinds get a null border, meaning no outline; the outline kinds use a transparent
    // container so the surface behind shows through.
    val (bg, fg, border) = when (kind) {
        BtnKind.Yellow -> Triple(C.yellow, C.ink, null)
        BtnKind.Cobalt -> Triple(C.cobalt, Color.White, null)
        BtnKind.Line -> Triple(Color.Transparent, C.ink, BorderStroke(2.dp, C.ink))
        BtnKind.Danger -> Triple(Color.Transparent, C.bad, BorderStroke(2.dp, C.bad))
        // Outline button for dark backgrounds.
        BtnKind.LineLight -> Triple(Color.Transparent, C.onCobalt, BorderStroke(2.dp, C.onCobalt2))
    }
    // The tap is dropped here rather than disabling the button when busy, so a loading button does
    // not switch to the faded disabled colors.
    Button(
        onClick = { if (!busy) onClick() },
        enabled = enabled,
        shape = Shape2,
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = fg,
            disabledContainerColor = bg.copy(alpha = 0.5f),
            disabledContentColor = fg.copy(alpha = 0.6f)
        ),
        border = border,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        modifier = modifier
            .heightIn(min = 50.dp)
            .scale(scale),
        interactionSource = interaction
    ) {
        // The spinner is smaller than most labels, so the button's width can change when busy
        // toggles unless the caller's modifier fixes it; heightIn keeps the height at 50dp or
        // more.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = fg,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = text,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = Nunito,
                textAlign = TextAlign.Center
            )
        }
    }
}

// ---- Form field ----------------------------------------------------------

@Composable
fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    help: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    lines: Int = 1,
    error: Boolean = false
) {
    // The bottom padding spaces out fields stacked in one column without each caller adding
    // spacers.
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Text(label, style = T.label)
        Spacer(Modifier.height(6.dp))
        // With lines = 1 the field is single-line; with lines = 3 it wraps and opens at least
        // three lines tall.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            textStyle = T.body,
            placeholder = {
                if (placeholder.isNotEmpty()) {
                    // Only a non-empty placeholder is drawn.
                    Text(placeholder, color = Color(0xFF7D8EA0))
                }
            },
            isError = error,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = lines == 1,
            minLines = lines,
            shape = ShapeSm,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = C.tealDeep,
                focusedBorderColor = C.teal,
                unfocusedBorderColor = C.rule
            ),
            modifier = Modifier.fillMaxWidth()
        )
        // Help text and its spacer appear only when help is given.
        if (help != null) {
            Spacer(Modifier.height(4.dp))
            Text(help, style = T.small)
        }
    }
}

// ---- Sheet: rounded card with a hairline border --------------------------
@Composable
fun SheetBox(modifier: Modifier = Modifier, pad: Int = 18, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters. Clipping before the background keeps the fill inside the rounded
    // corners, and the border is drawn over that fill. The pad value, taken as dp, applies last so
    // content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Shape2)
            .background(C.sheet)
            .border(1.dp, C.rule, Shape2)
            .padding(pad.dp)
    ) { content() }
}

// ---- Status stamp --------------------------------------------------------

@Composable
fun Stamp(text: String, color: Color) {
    // The color argument is never drawn itself. It is matched by equality to pick a text and
    // background pair, so any color other than these four falls back to the muted pair.
    val (fg, bg) = when (color) {
        C.ok -> Color.White to C.ok
        C.warn -> Color(0xFF8A3708) to C.orangeWash
        C.bad -> C.bad to Color(0xFFFBEAEA)
        C.cobalt -> C.tealNight to C.tealWash
        else -> C.ink2 to Color(0xFFE8EDF3) // muted
    }
    Text(
        text = text,
        modifier = Modifier
            .background(bg, Pill)
            .padding(horizontal = 11.dp, vertical = 4.dp),
        color = fg,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = Nunito
    )
}

@Composable
fun StatusStamp(r: Request) {
    // Checks run top to bottom. A cancelled or completed request shows that stamp even when
    // payStatus is "held", and the two waiting states take the warn style before the held check.
    when {
        r.status == "cancelled" -> Stamp("Cancelled", C.bad)
        r.status == "completed" -> Stamp("Completed", C.ok)
        r.status == "action_required" || r.status == "awaiting_payment" -> Stamp(r.statusLabel, C.warn)
        r.payStatus == "held" -> Stamp(r.statusLabel, C.cobalt)
        else -> Stamp(r.statusLabel, C.muted)
    }
}

// ---- Fill bar: progress toward the threshold, with an optional dashed goal line --
@Composable
fun FillBar(total: Double, threshold: Double, modifier: Modifier = Modifier, height: Int = 26, showLine: Boolean = true) {
    // The scale sits 6% above the larger of total and threshold, so neither the fill nor the goal
    // line reaches the right edge. With total 50 and threshold 100, scale is 106, the fill is
    // about 47% and the line sits near 94%. With total 200 and threshold 100, the fill is about
    // 94% and the line sits near 47%.
    val scale = 1.06 * max(total, threshold)
    // Clamping keeps a negative total at an empty bar.
    val targetPct = (total / scale).toFloat().coerceIn(0f, 1f)
    // When total changes, the fill animates from its previous fraction over 900 ms rather than
    // jumping.
    val anim by animateFloatAsState(
        targetValue = targetPct,
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "fill"
    )
    // Reaching the threshold exactly already counts as met and switches the fill color.
    val met = total >= threshold
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(Pill)
            .background(C.tealWash)
    ) {
        // The fill width is the animated fraction of the track, and its own Pill clip rounds the
        // leading edge of a partial fill.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(anim)
                .clip(Pill)
                .background(if (met) C.ok else C.teal)
        )
        if (showLine) {
            // The canvas covers the whole track, so x is measured in the track's pixels; on a
            // 300px track with the 50/100 example, x is about 283.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val x = size.width * (threshold / scale).toFloat()
                // The stroke width and dash lengths (8 on, 6 off) are raw pixels, not dp, so they
                // look thinner on dense screens.
                drawLine(
                    color = C.ink,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 4f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                )
            }
        }
    }
}

@Composable
fun ErrorBox(msg: String?) {
    // A null or blank message renders nothing, so screens can pass their error state
    // unconditionally.
    if (msg.isNullOrBlank()) return
    // The first padding is an outer margin below the box, and the second is inner spacing inside
    // the border.
    Text(
        text = msg,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(ShapeSm)
            .background(Color(0xFFFDF3F3))
            .border(2.dp, Color(0xFFE6B8BB), ShapeSm)
            .padding(12.dp),
        color = C.bad,
        style = T.body
    )
}

// ---- Key/value table row -------------------------------------------------

@Composable
fun KV(k: String, v: String) {
    // The key takes a fixed 120dp column so values line up across rows, and the value's weight
    // fills the rest of the row and wraps there.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(k, style = T.small, modifier = Modifier.width(120.dp))
        Text(v, style = T.body.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
    }
}

// ---- Page heading: display type on the deep-teal band ------------------------
// Back action shown by PageHead; null hides the "Back" row.
val LocalBack = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun PageHead(title: String, lead: String? = null) {
    // This is a static composition local, so changing the provided value recomposes everything
    // under the provider, not just this header.
    val back = LocalBack.current
    // The band and padding cover the back row, title and lead together.
    Column(modifier = Modifier.fillMaxWidth().container().padding(horizontal = 20.dp, vertical = 22.dp)) {
        if (back != null) {
            // Clipping before clickable gives the ripple rounded corners, and the inner padding
            // lies within the clickable area, which enlarges the touch target.
            Row(
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .clip(ShapeSm)
                    .clickable { back() }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the "Back" text beside it labels the
                // row.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = C.onCobalt
                )
                Spacer(Modifier.width(6.dp))
                Text("Back", style = T.body.copy(fontWeight = FontWeight.SemiBold, color = C.onCobalt))
            }
        }
        // The title takes the display style, overridden to white, 32sp, with a tight 35sp line
        // height.
        Text(
            text = title,
            style = T.display.copy(color = Color.White, fontSize = 32.sp, lineHeight = 35.sp)
        )
        // The lead line and its spacer appear only when lead is given.
        if (lead != null) {
            Spacer(Modifier.height(6.dp))
            Text(lead, style = T.body.copy(color = C.onCobalt))
        }
    }
}

// ---- Loading / empty -----------------------------------------------------

@Composable
fun Loading(text: String = "Loading") {
    Row(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The track color keeps the full ring visible behind the spinning arc.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = C.teal,
            strokeWidth = 3.dp,
            trackColor = C.tealWash
        )
        Spacer(Modifier.width(12.dp))
        Text(text, style = T.small)
    }
}

/**
 * A card for empty lists. It has a heavier 2dp border than SheetBox, and an optional action slot
 * that gets a spacer only when present.
 */
@Composable
fun Empty(title: String, text: String, action: (@Composable () -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shape2)
            .background(C.sheet)
            .border(2.dp, C.ruleStrong, Shape2)
            .padding(20.dp)
    ) {
        // The h2 style is shrunk to 22sp here, so the card title stays smaller than page titles.
        Text(title, style = T.h2.copy(fontSize = 22.sp))
        Spacer(Modifier.height(6.dp))
        Text(text, style = T.small)
        if (action != null) {
            Spacer(Modifier.height(14.dp))
            action()
        }
    }
}

// An amount as the app shows money: US dollars with two decimals, e.g. "$139.90".
fun money(v: Double): String = String.format(java.util.Locale.US, "$%.2f", v)
