/*
 * Defines the app's shared Compose text styles, each pairing the Nunito family with a size, weight
 * and color from C, so screens use one type scale instead of inline values.
 */
package com.quasatro.joinmyin

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Nunito type scale. */
object T {
    /**
     * Display and h2 alone use negative letter spacing, tightening the two largest heading sizes.
     */
    val display = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.Black, fontSize = 36.sp, lineHeight = 39.sp, letterSpacing = (-0.6).sp, color = C.ink)
    val h2 = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.Black, fontSize = 26.sp, lineHeight = 29.sp, letterSpacing = (-0.3).sp, color = C.ink)
    val h3 = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, lineHeight = 23.sp, color = C.ink)
    val body = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 24.sp, color = C.ink)
    val small = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp, color = C.muted)
    /**
     * Label and code set no lineHeight, so they keep the TextStyle default.
     */
    val label = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, color = C.ink2)
    val code = TextStyle(fontFamily = Nunito, fontWeight = FontWeight.Black, fontSize = 30.sp, letterSpacing = 0.5.sp, color = C.ink)
}
