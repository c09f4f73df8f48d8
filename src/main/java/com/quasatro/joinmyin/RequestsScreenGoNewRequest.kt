package com.quasatro.joinmyin

/** Opens the new-request screen with its default arguments. */
class RequestsScreenGoNewRequest(private val s: AppState) : () -> Unit {
    override fun invoke() {
        // Every call builds a fresh Screen.NewRequest.
        s.go(Screen.NewRequest())
    }
}
