/*
 * Copies each edited detail text into the flagDetail state, replacing the old value.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class SetFlagDetailAction(
    private val flagDetail: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        flagDetail.value = text
    }
}
