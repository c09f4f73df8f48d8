/*
 * Callback that runs detailAct with the "confirm_received" action for request ref. It shares the
 * scope, busy state, context and request holder used by the other detail actions.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DetailConfirmReceived(
        private val scope: CoroutineScope, private val busy: MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: Context, private val r: MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            detailAct(scope, busy, state, ref, ctx, r, "confirm_received")
        }

    }
