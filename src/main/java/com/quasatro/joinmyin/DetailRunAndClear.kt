/*
 * Callback that clears the confirm state and then runs the wrapped action.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class DetailRunAndClear(
        private val action: () -> Unit, private val confirm: MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            // Clearing first means a prompt that action sets for itself is not wiped out
            // afterwards.
            setConfirm(confirm, null)
            action()
        }

    }
