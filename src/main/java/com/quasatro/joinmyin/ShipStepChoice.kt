/*
 * Callback that stores the pair of shipment and next in shipStep through setShipStep.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class ShipStepChoice(
    private val shipment: Shipment,
    private val next: String,
    private val shipStep: MutableState<Pair<Shipment, String>?>
) : () -> Unit {
    override fun invoke(): Unit = setShipStep(shipStep, shipment to next)
}
