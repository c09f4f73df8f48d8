/*
 * Stores composable lambdas once as object fields, so callers reuse the same function instances: a
 * snackbar renderer and two fixed text slots for the update prompt.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for MainActivity.kt: the snackbar and the update prompt's texts. */
internal object ComposableSingletonsMainActivityKt {

    /**
     * Passes the SnackbarData from a snackbar host unchanged to snackbarContent, inside a Snackbar
     * shaped with ShapeSm.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            shape = ShapeSm,
            containerColor = C.ink,
            content = { snackbarContent(data) },
        )
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Later", color = C.muted)
    }

    internal val updateTitle: @Composable () -> Unit = {
        Text("Update available", style = T.h3)
    }
}
