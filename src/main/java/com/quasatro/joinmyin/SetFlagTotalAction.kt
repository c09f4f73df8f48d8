/*
 * Copies the edited total text, commas included, into the flagTotal state unchanged.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class SetFlagTotalAction(
    private val flagTotal: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        flagTotal.value = text
    }
}
