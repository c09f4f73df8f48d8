/*
 * Defines the app's palette as one object of Compose colours: text and paper tones, surfaces, teal
 * and orange accents, status colours and alias names.
 */
package com.quasatro.joinmyin

import androidx.compose.ui.graphics.Color

// App colour palette.
object C {
    val ink = Color(0xFF13294B)
    val ink2 = Color(0xFF2A4166)
    val muted = Color(0xFF55667D)
    val paper = Color(0xFFF3F8F7)

    // Surfaces.
    val sheet = Color(0xFFFBFDFC)
    val rule = Color(0xFFD6E4E3)
    val ruleStrong = Color(0xFF9DB6B5)

    // Teal accent.
    val teal = Color(0xFF2F9A9A)
    val tealDeep = Color(0xFF176A6B)
    val tealNight = Color(0xFF0F4F50)
    val tealWash = Color(0xFFE2F1F0)
    val onField = Color(0xFFF1F9F8)
    val onField2 = Color(0xFFD4ECEA)

    // Orange accent.
    val orange = Color(0xFFE97C2A)
    val orangeWash = Color(0xFFFDF0E5)

    // Status colours.
    val ok = Color(0xFF17704A)
    val warn = Color(0xFFA4430A)
    val bad = Color(0xFFA3242C)

    // Aliases onto the colours above.
    val cobalt = tealDeep
    val cobaltDeep = tealNight
    val cobaltNight = ink
    val onCobalt = onField
    val onCobalt2 = onField2
    val yellow = orange
}
