/*
 * Callback that empties the confirm state, dropping any pending prompt and its action without
 * running it.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class DetailClearConfirm(
        private val confirm: MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            setConfirm(confirm, null)
        }

    }
