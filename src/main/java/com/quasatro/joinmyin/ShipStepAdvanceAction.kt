/*
 * Callback that clears shipStep through setShipStep, then in a coroutine posts the shipRef value
 * as "shein_ref" to the shipment's step endpoint, shows the result as a toast and reloads board
 * and err through loadAgentScreen.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShipStepAdvanceAction(
    private val scope: CoroutineScope,
    private val shipStep: MutableState<Pair<Shipment, String>?>,
    private val app: AppState,
    private val shipment: Shipment,
    private val step: String,
    private val ref: MutableState<String>,
    private val board: MutableState<Board?>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setShipStep(shipStep, null)
        scope.launch {
            try {
                val r = app.api.obj(
                    "POST", "/agent/shipments/${shipment.id}/$step",
                    JSONObject().put("shein_ref", shipRef(ref))
                )
                // The toast counts "moved" (0 when absent) and appends the "skipped" entries
                // joined with commas; for example, moved 3 and skipped ["a","b"] give "3 carts
                // updated · not ready: a, b". A missing or empty array adds nothing.
                val skipped = r.optJSONArray("skipped")
                app.toast = (
                    "${r.optInt("moved")} carts updated" +
                        if (skipped != null && skipped.length() > 0)
                            " · not ready: " + (0 until skipped.length()).joinToString { skipped.getString(it) }
                        else ""
                )
                loadAgentScreen(app, board, err)
            } catch (e: ApiError) {
                app.toast = e.message
            }
        }
    }
}
