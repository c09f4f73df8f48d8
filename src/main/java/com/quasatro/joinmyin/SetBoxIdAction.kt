/*
 * Stores the chosen box id in the shared boxId state.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState

internal class SetBoxIdAction(
    private val boxId: MutableIntState
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        boxId.intValue = id
    }
}
