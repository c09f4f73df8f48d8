/*
 * Passes the current total text as final_total to act under the "set_total" action, with the
 * captured scope, busy state, app state, id and request state.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SubmitTotalAction(
    private val total: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        // A comma decimal such as "7,5" becomes "7.5"; the value is still put in as a string, not
        // parsed as a number.
        val json = JSONObject().put("final_total", total.value.replace(",", "."))
        act(scope, busy, appState, id, requestState, "set_total", json)
    }
}
