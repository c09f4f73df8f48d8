/*
 * Click callback that navigates the app state to the orders screen.
 */
package com.quasatro.joinmyin

class OpenOrdersAction(private val s: AppState) : () -> Unit {
    override fun invoke() = s.go(Screen.Orders)
}
