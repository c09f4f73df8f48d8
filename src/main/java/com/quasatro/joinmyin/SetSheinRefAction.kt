/*
 * Copies the edited reference text into the sheinRef state, unchanged.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class SetSheinRefAction(
    private val sheinRef: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        sheinRef.value = text
    }
}
