/*
 * Callback that opens the detail screen for the code held in code and ignores blank input.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class HomeOpenDetail(
        private val state: AppState, private val code: MutableState<String>
    ) : () -> Unit {

        override fun invoke() {
            // Whitespace-only input does nothing. Otherwise the trimmed code is passed on, so "
            // AB12 " becomes "AB12".
            if (readCode(code).isNotBlank()) {
                state.go(Screen.Detail(readCode(code).trim()))
            }
        }

    }
