package com.quasatro.joinmyin

class DetailCancelPrompt(
        private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>, private val confirm: androidx.compose.runtime.MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            // Nothing is cancelled here; this only stores the question and the cancel action for
            // the confirm dialog to run later.
            setConfirm(
                        confirm,
                        Pair(
                            "Cancel this request?",
                            DetailCancelAction(scope, busy, state, ref, ctx, r)))
        }

    }
