/*
 * Writes the fixed type given at construction into flagType each time it is invoked.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

internal class SetFlagTypeAction(
    private val type: String,
    private val flagType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        flagType.value = type
    }
}
