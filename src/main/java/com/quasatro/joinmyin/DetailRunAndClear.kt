package com.quasatro.joinmyin

class DetailRunAndClear(
        private val action: () -> Unit, private val confirm: androidx.compose.runtime.MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            // Clear first, so an action that sets a new confirm keeps it.
            setConfirm(confirm, null)
            action()
        }

    }
