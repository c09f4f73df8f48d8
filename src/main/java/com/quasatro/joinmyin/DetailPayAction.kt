/*
 * Callback that runs detailAct with the "pay" action for request ref. It passes the shared scope,
 * busy state, context and request holder through unchanged.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DetailPayAction(
        private val scope: CoroutineScope, private val busy: MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: Context, private val r: MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            detailAct(scope, busy, state, ref, ctx, r, "pay")
        }

    }
