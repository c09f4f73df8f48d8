/*
 * Text-change callback that hands each new string to setShipRef with ref.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class ShipRefChangeAction(
    private val ref: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String): Unit = setShipRef(ref, text)
}
