package com.quasatro.joinmyin

/**
 * Internal, not private, so DetailCancelPrompt in another file can construct it for its confirm
 * pair.
 */
internal class DetailCancelAction(
        private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            detailAct(scope, busy, state, ref, ctx, r, "cancel")
        }

    }
