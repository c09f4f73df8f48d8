/*
 * Calls act for the "mark_arrived" action with the captured scope, busy state, app state, id and
 * request state, giving it no payload of its own.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkArrivedAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val appState: AppState,
    private val id: Int,
    private val requestState: MutableState<Request?>
) : () -> Unit {
    override fun invoke() {
        act(scope, busy, appState, id, requestState, "mark_arrived")
    }
}
