/*
 * Passes the current box id as shipment_id to act under the "assign_shipment" action, along with
 * the captured scope, busy state, app state, id and request state.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AssignShipmentAction(
    private val boxId: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        // Unlike the accept action, the id is put in even when it is zero or negative.
        val json = JSONObject().put("shipment_id", boxId.intValue)
        act(scope, busy, appState, id, requestState, "assign_shipment", json)
    }
}
