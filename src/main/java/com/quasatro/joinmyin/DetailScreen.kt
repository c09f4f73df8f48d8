package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs a buyer action on request ref: busy names the running action; a pay_url that comes back opens
// in the browser, a Request replaces the one shown, an ApiError becomes the toast.
fun detailAct(scope: CoroutineScope, busy: MutableState<String?>, s: AppState, ref: String, ctx: Context,
              r: MutableState<Request?>, action: String, body: JSONObject = JSONObject()) {
    busy.value = action
    scope.launch {
        try {
            when (val res = s.api.action(ref, action, body)) {
                is String -> openUrl(ctx, res)
                is Request -> r.value = res
            }
        } catch (e: ApiError) {
            s.toast = e.message
        } finally {
            busy.value = null
        }
    }
}

// Readers and writers for the state held by the request detail screen.
fun setConfirm(state: MutableState<Pair<String, () -> Unit>?>, v: Pair<String, () -> Unit>?) { state.value = v }
fun setAskLink(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun readNewLink(state: MutableState<String>): String { return state.value }
fun writeNewLink(state: MutableState<String>, v: String) { state.value = v }

@Composable
fun DetailScreen(s: AppState, ref: String) {
    Empty("Not available yet", "This page is not in this version of the app.")
}
