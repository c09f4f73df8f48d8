/*
 * Stores the forgot-password label once, and its RowScope receiver lets it fill Row-scoped slots
 * such as button content.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMoreScreensKt {

    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Forgot password?", color = C.cobalt)
    }
}
