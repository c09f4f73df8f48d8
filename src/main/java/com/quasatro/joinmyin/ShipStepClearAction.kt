/*
 * Callback that passes null for shipStep to setShipStep.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class ShipStepClearAction(
    private val shipStep: MutableState<Pair<Shipment, String>?>
) : () -> Unit {
    override fun invoke(): Unit = setShipStep(shipStep, null)
}
