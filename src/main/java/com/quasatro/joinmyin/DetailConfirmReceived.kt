package com.quasatro.joinmyin

class DetailConfirmReceived(
        private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // Sends "confirm_received" for this ref, handing busy and r to detailAct for updating.
            detailAct(scope, busy, state, ref, ctx, r, "confirm_received")
        }

    }
