/*
 * Reads the flag type, detail and new total from their states when invoked and passes them to act
 * as the "flag" action, with the captured scope, busy state, app state, id and request state.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SendFlagAction(
    private val flagType: MutableState<String>,
    private val flagDetail: MutableState<String>,
    private val flagTotal: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        val json = JSONObject()
            .put("type", flagType.value)
            .put("detail", flagDetail.value)
            .put("new_total", flagTotal.value.replace(",", "."))
        act(scope, busy, appState, id, requestState, "flag", json)
    }
}
