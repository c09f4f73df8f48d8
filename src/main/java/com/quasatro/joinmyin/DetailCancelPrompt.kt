/*
 * Callback that does not cancel directly. It stores a prompt text paired with a DetailCancelAction
 * in the confirm state, so the cancel only runs when something later invokes that stored action.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DetailCancelPrompt(
        private val scope: CoroutineScope, private val busy: MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: Context, private val r: MutableState<Request?>, private val confirm: MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            // The pair carries both the question text and the action to run if it is accepted.
            setConfirm(
                        confirm,
                        Pair(
                            "Cancel this request?",
                            DetailCancelAction(scope, busy, state, ref, ctx, r)))
        }

    }
