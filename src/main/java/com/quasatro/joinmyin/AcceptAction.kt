/*
 * Builds an "accept" payload from the current box id and passes it, with the captured scope, busy
 * state, app state, id and request state, to act.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AcceptAction(
    private val boxId: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        val json = JSONObject()
        // A box id of zero or less adds no shipment_id, so act gets an empty object.
        if (boxId.intValue > 0) {
            json.put("shipment_id", boxId.intValue)
        }
        act(scope, busy, appState, id, requestState, "accept", json)
    }
}
