/*
 * A no-argument callback that moves the shared AppState to Screen.Apply through go.
 */
package com.quasatro.joinmyin

class AccountGoToApply(private val s: AppState) : () -> Unit {
    override fun invoke() {
        s.go(Screen.Apply)
    }
}
