package com.quasatro.joinmyin

import androidx.compose.ui.graphics.Color

// App colour palette.
object C {
    /**
     * Values are 0xAARRGGBB and every entry is fully opaque.
     */
    val Ink = Color(0xFF13294B)
    val Ink2 = Color(0xFF2A4166)
    val Muted = Color(0xFF55667D)
    val Paper = Color(0xFFF3F8F7)

    // Surfaces.
    val Sheet = Color(0xFFFBFDFC)
    val Rule = Color(0xFFD6E4E3)
    val RuleStrong = Color(0xFF9DB6B5)

    // Teal accent.
    val Teal = Color(0xFF2F9A9A)
    val TealDeep = Color(0xFF176A6B)
    val TealNight = Color(0xFF0F4F50)
    val TealWash = Color(0xFFE2F1F0)
    val OnField = Color(0xFFF1F9F8)
    val OnField2 = Color(0xFFD4ECEA)

    // Orange accent.
    val Orange = Color(0xFFE97C2A)
    val OrangeWash = Color(0xFFFDF0E5)

    // Status colours.
    val Ok = Color(0xFF17704A)
    val Warn = Color(0xFFA4430A)
    val Bad = Color(0xFFA3242C)

    // Aliases onto the colours above.
    val Cobalt = TealDeep
    val CobaltDeep = TealNight
    val CobaltNight = Ink
    val OnCobalt = OnField
    val OnCobalt2 = OnField2
    val Yellow = Orange
}
