/*
 * Callback that first calls setNewBox with false, then in a coroutine on scope posts the boxTitle
 * value as "title" to /agent/shipments, shows a toast and reloads board and err through
 * loadAgentScreen.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CreateBoxAction(
    private val scope: CoroutineScope,
    private val newBox: MutableState<Boolean>,
    private val app: AppState,
    private val title: MutableState<String>,
    private val board: MutableState<Board?>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Runs before the launch, so it takes effect even when the request later fails.
        setNewBox(newBox, false)
        scope.launch {
            try {
                val t = boxTitle(title)
                app.api.obj("POST", "/agent/shipments", JSONObject().put("title", t))
                app.toast = "Box started"
                loadAgentScreen(app, board, err)
            } catch (e: ApiError) {
                app.toast = e.message
            }
        }
    }
}
