/*
 * A no-argument callback that switches the AppState tab to Screen.Agent.
 */
package com.quasatro.joinmyin

class AccountSwitchToAgent(private val s: AppState) : () -> Unit {
    override fun invoke() {
        s.switchTab(Screen.Agent)
    }
}
