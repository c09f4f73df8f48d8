package com.quasatro.joinmyin

class DetailClearConfirm(
        private val confirm: androidx.compose.runtime.MutableState<Pair<String, () -> Unit>?>
    ) : () -> Unit {

        override fun invoke() {
            // Dismisses the dialog; the stored action is dropped without running.
            setConfirm(confirm, null)
        }

    }
