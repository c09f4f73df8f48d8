package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that runs act for request id with the "mark_shipped" action.
 */
class AgentDetailMarkShipped(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val app: AppState,
    private val id: Int,
    private val request: MutableState<Request?>
) : () -> Unit {
    override fun invoke(): Unit = act(scope, busy, app, id, request, "mark_shipped")
}
