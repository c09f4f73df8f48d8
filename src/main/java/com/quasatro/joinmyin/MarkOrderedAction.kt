/*
 * Reads sheinRef at the moment of invocation, puts it under shein_ref and passes that to act as
 * the "mark_ordered" action with the captured scope, busy state, app state, id and request state.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MarkOrderedAction(
    private val sheinRef: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        // The text goes in as typed, with no trimming or check for an empty value.
        val json = JSONObject().put("shein_ref", sheinRef.value)
        act(scope, busy, appState, id, requestState, "mark_ordered", json)
    }
}
