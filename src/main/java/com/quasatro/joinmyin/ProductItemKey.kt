/*
 * Keys each product by its id and ignores the position index passed first.
 */
package com.quasatro.joinmyin

object ProductItemKey : (Int, Product) -> Int {
    override fun invoke(i: Int, p: Product) = p.id
}
