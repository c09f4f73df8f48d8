/*
 * Flips the showFlag boolean on each call, so two calls in a row restore the original value.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class ToggleShowFlagAction(
    private val showFlag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFlag.value = !showFlag.value
    }
}
