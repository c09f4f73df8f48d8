package com.quasatro.joinmyin

/**
 * Navigates with go, unlike the tab actions that use switchTab.
 */
private class OpenOrdersAction(private val s: AppState) : () -> Unit {
    override fun invoke() = s.go(Screen.Orders)
}
