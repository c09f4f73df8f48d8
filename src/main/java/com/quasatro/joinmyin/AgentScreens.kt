package com.quasatro.joinmyin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs an agent action on request id: busy names the running action, the fresh request replaces
// the one shown, an ApiError becomes the toast.
fun act(scope: CoroutineScope, busy: MutableState<String?>, s: AppState, id: Int, r: MutableState<Request?>,
        action: String, body: JSONObject = JSONObject()) {
    busy.value = action
    scope.launch {
        try {
            r.value = Request(s.api.obj("POST", "/agent/requests/$id/$action", body))
        } catch (e: ApiError) {
            s.toast = e.message
        } finally {
            busy.value = null
        }
    }
}

// Loads the agent's board into board and BoardCache; an ApiError goes to err.
suspend fun loadAgentScreen(s: AppState, board: MutableState<Board?>, err: MutableState<String?>) {
    try {
        val b = Board(s.api.obj("GET", "/agent/board"))
        BoardCache.board = b
        board.value = b
        err.value = null
    } catch (e: ApiError) {
        err.value = e.message
    }
}

// Readers and writers for the state held by the agent panel.
fun setNewBox(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun agentTitle(state: MutableState<String>): String { return state.value }
fun setAgentTitle(state: MutableState<String>, v: String) { state.value = v }
fun setShipStep(state: MutableState<Pair<Shipment, String>?>, v: Pair<Shipment, String>?) { state.value = v }
fun shipRef(state: MutableState<String>): String { return state.value }
fun setShipRef(state: MutableState<String>, v: String) { state.value = v }

@Composable
fun AgentScreen(s: AppState) {
    Empty("Not available yet", "This page is not in this version of the app.")
}

@Composable
fun AgentDetailScreen(s: AppState, id: Int) {
    Empty("Not available yet", "This page is not in this version of the app.")
}
