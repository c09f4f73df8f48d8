/*
 * Stores the market screen's search-field slots and action icons as single composable lambdas, so
 * each use gets the same function object and not a new one.
 */
package com.quasatro.joinmyin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsMarketKt {

    /**
     * The placeholder color is a fixed ARGB literal, not a value from C as the icon tints are.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search the market", color = Color(0xFF7D8EA0))
    }

    /**
     * A null contentDescription marks the magnifier as decorative, so accessibility services skip
     * it, while the other icons here carry spoken labels.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            tint = C.muted,
        )
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Clear",
            tint = C.muted,
        )
    }

    /**
     * The AutoMirrored arrow flips horizontally in right-to-left layouts, so it keeps pointing
     * toward the start edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }

    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "Remove",
            tint = C.bad,
        )
    }
}
