/*
 * Stores the chosen box id in boxId, doing the same as SetBoxIdAction.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState

internal class SetShipmentBoxIdAction(
    private val boxId: MutableIntState
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        boxId.intValue = id
    }
}
