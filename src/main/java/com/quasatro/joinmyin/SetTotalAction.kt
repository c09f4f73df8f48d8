/*
 * Copies the edited total text into the total state as typed, before any comma handling.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class SetTotalAction(
    private val total: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        total.value = text
    }
}
