/*
 * Callback that navigates the app state to a new-request screen built with its default arguments.
 */
package com.quasatro.joinmyin

class AgentsScreenNewRequest(
        private val state: AppState
    ) : () -> Unit {

        override fun invoke() {
            state.go(Screen.NewRequest())
        }

    }
