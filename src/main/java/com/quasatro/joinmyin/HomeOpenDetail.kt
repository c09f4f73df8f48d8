package com.quasatro.joinmyin

class HomeOpenDetail(
        private val state: AppState, private val code: androidx.compose.runtime.MutableState<String>
    ) : () -> Unit {

        override fun invoke() {
            // Blank or whitespace-only codes do nothing; others open Detail trimmed.
            if (readCode(code).isNotBlank()) {
                state.go(Screen.Detail(readCode(code).trim()))
            }
        }

    }
