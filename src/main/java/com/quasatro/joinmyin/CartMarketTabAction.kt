/*
 * No-argument callback that switches the app state to the Market tab.
 */
package com.quasatro.joinmyin

internal class CartMarketTabAction(private val s: AppState) : () -> Unit {
    override fun invoke() = s.switchTab(Screen.Market)
}
