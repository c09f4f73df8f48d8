package com.quasatro.joinmyin

class DetailPayAction(
        private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // Passes only the action name; no JSON payload argument is given.
            detailAct(scope, busy, state, ref, ctx, r, "pay")
        }

    }
