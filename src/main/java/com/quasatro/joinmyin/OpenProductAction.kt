/*
 * Callback bound to one product that opens that product's screen by its id.
 */
package com.quasatro.joinmyin

class OpenProductAction(private val s: AppState, private val p: Product) : () -> Unit {
    override fun invoke() = s.go(Screen.Product(p.id))
}
